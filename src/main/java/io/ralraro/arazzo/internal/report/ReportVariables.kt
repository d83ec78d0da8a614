/*
 * Holds the report page's title, logo, logo alt text and heading, and exposes them as a map keyed
 * by property name.
 */
package io.ralraro.arazzo.internal.report

data class ReportVariables(
    val pageTitle: String,
    val logo: String,
    val logoAltText: String,
    val pageHeading: String
) {
    fun toMap(): Map<String, Any> = mapOf(
        "pageTitle" to pageTitle,
        "logo" to logo,
        "logoAltText" to logoAltText,
        "pageHeading" to pageHeading
    )
}
