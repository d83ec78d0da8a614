/*
 * Names where the licence file would be read from: the path in the ARAZZO_LICENSE_PATH
 * environment variable, else ralraro-license.txt in the user's home directory. No licence is
 * shipped.
 */
package io.ralraro.arazzo.internal.license

import java.io.File

object LicenseSource {
    fun licenseLocation(): String =
        System.getenv("ARAZZO_LICENSE_PATH") ?: File(System.getProperty("user.home"), "ralraro-license.txt").path

    fun source(): String = licenseLocation()
}
