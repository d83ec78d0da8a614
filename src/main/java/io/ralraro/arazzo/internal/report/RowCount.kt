/*
 * Tallies a list of test result records by outcome and exposes the counts, plus a flag for mixed
 * outcomes, as a name-keyed map.
 */
package io.ralraro.arazzo.internal.report

import io.ralraro.arazzo.internal.coverage.ArazzoTestResultRecord
import io.ralraro.core.TestResult

data class RowCount(
    val total: Int,
    val success: Int,
    val failed: Int,
    val error: Int,
    val skipped: Int
) {
    fun toMap(): Map<String, Any> {
        // Total is left out so the mixed flag looks only at outcomes; for example, success 3 and
        // failed 1 give mixed true, while success 4 alone gives false.
        val statusBadgeCounts = listOf(success, failed, error, skipped)

        return mapOf(
            "total" to total,
            "success" to success,
            "failed" to failed,
            "error" to error,
            "skipped" to skipped,
            // true when more than one status has at least one result
            "mixed" to (statusBadgeCounts.count { it > 0 } > 1)
        )
    }

    companion object {
        /**
         * Only NotCovered counts as skipped, so outcomes other than these four raise total alone.
         */
        fun fromResults(results: List<ArazzoTestResultRecord>): RowCount {
            return RowCount(
                total = results.size,
                success = results.count { it.testResult == TestResult.Success },
                failed = results.count { it.testResult == TestResult.Failed },
                error = results.count { it.testResult == TestResult.Error },
                skipped = results.count { it.testResult == TestResult.NotCovered }
            )
        }
    }
}
