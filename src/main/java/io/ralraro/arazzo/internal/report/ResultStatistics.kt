/*
 * Accumulates outcome counts and total duration over test result records and exposes them as a
 * name-keyed map. Each addResult call returns a new copy instead of changing this one, so callers
 * must keep the returned value.
 */
package io.ralraro.arazzo.internal.report

import io.ralraro.arazzo.internal.coverage.ArazzoTestResultRecord
import io.ralraro.core.TestResult

data class ResultStatistics(
    val totalCoverage: Int = 0,
    val totalSuccess: Int = 0,
    val totalFailures: Int = 0,
    val totalErrors: Int = 0,
    val totalSkipped: Int = 0,
    val totalTests: Int = 0,
    val totalTimeTaken: Long = 0
) {
    fun addResult(result: ArazzoTestResultRecord): ResultStatistics {
        // Every record adds to the test count and time, whatever its outcome.
        val updated = copy(
            totalTests = totalTests + 1,
            totalTimeTaken = totalTimeTaken + result.duration(),
        )

        // Success, Failed and Error each have their own counter, and any other outcome counts as
        // skipped; for example, one Success and one NotCovered give totalTests 2, totalSuccess 1
        // and totalSkipped 1.
        return when (result.testResult) {
            TestResult.Success -> updated.copy(totalSuccess = updated.totalSuccess + 1)
            TestResult.Failed -> updated.copy(totalFailures = updated.totalFailures + 1)
            TestResult.Error -> updated.copy(totalErrors = updated.totalErrors + 1)
            else -> updated.copy(totalSkipped = updated.totalSkipped + 1)
        }
    }

    fun toMap(): Map<String, Any> = mapOf(
        "totalCoverage" to totalCoverage,
        "totalSuccess" to totalSuccess,
        "totalFailures" to totalFailures,
        "totalErrors" to totalErrors,
        "totalSkipped" to totalSkipped,
        "totalTests" to totalTests,
        "totalTimeTaken" to totalTimeTaken
    )
}
