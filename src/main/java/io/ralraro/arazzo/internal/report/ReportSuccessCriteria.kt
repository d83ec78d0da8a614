/*
 * Carries the report's success thresholds, namely minimum percentage, allowed skipped steps and
 * timeout, along with whether they were met and enforced, flattened to a map keyed by property
 * name.
 */
package io.ralraro.arazzo.internal.report

internal data class ReportSuccessCriteria(
    val criteriaMet: Boolean,
    val minimumThresholdPercentage: Int,
    val maximumSkippedSteps: Int,
    val timeoutInMilliseconds: Long,
    val enforce: Boolean
) {
    fun toMap(): Map<String, Any> = mapOf(
        "criteriaMet" to criteriaMet,
        "minimumThresholdPercentage" to minimumThresholdPercentage,
        "maximumSkippedSteps" to maximumSkippedSteps,
        "timeoutInMilliseconds" to timeoutInMilliseconds,
        "enforce" to enforce
    )
}
