/*
 * Loads the license data once, when the object is first used, and prints the licensee, end date
 * and full data to standard output.
 */
package io.ralraro.arazzo.internal.license

import io.ralraro.license.core.LicenseData

object LicenseReporter {
    private val licenseData = LicenseData.setup(LicenseSource.source(), listOf("ralraro-default-trial-license-arazzo.txt"))

    fun printLicense() {
        println("Licensed to ${licenseData.licensee}, valid until ${licenseData.endDate}")
        println(licenseData)
    }
}
