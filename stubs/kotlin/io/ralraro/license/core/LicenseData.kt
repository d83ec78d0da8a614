// Stand-in for the io.ralraro.license.core licence library (not available): it always refuses.
// Whatever source or trial files are named, the data is unlicensed and utilize always throws.
package io.ralraro.license.core

enum class LicensedProduct { ARAZZO }

class LicenseData private constructor(val source: String) {
    val licensee: String? = null
    val endDate: String? = null
    val rateLimit: Int = 0

    fun getRemainingLimitValue(): Int = 0

    fun utilize(product: LicensedProduct) {
        throw IllegalStateException("No licence present for $product (looked in $source)")
    }

    override fun toString(): String = "No licence present (looked in $source)"

    companion object {
        fun setup(source: String, defaultTrialFiles: List<String>): LicenseData = LicenseData(source)
    }
}
