/*
 * Holds the inputs for an Arazzo test report and, while being constructed, pushes coverage figures
 * to each registered workflow test hook. Per-workflow percentages reach all hooks first, then the
 * overall percentage, which counts non-skipped coverage rows.
 */
package io.ralraro.arazzo.internal.coverage

import io.ralraro.arazzo.external.WorkFlowTestHook
import io.ralraro.arazzo.external.WorkflowTestHookRegistry
import io.ralraro.arazzo.internal.assertion.TestOutcome
import io.ralraro.arazzo.internal.model.ApiInformation
import io.ralraro.arazzo.internal.model.ArazzoSpec
import io.ralraro.arazzo.internal.model.ArazzoWorkflows
import kotlin.math.roundToInt

internal data class ArazzoReportInput(
    val specification: ArazzoSpec,
    val feature: ArazzoWorkflows,
    val configFilePath: String,
    val testResultRecords: List<ArazzoTestResultRecord>,
    val coverageRows: List<CoverageTableRow>,
    val testStartTime: Long,
    val testEndTime: Long,
    val statistics: ArazzoResultStatistics,
    val allApisInformation: List<ApiInformation>
) {
    /**
     * Because this runs in init, every construction, including data class copy, reports to the
     * hooks again.
     */
    init {
        // Reads tests coverages from here and transforms them as per needed by the hooks
        // Report those transformed values using hooks
        WorkflowTestHookRegistry.onEach { hook -> reportWorkflowCoverage(hook) }
        WorkflowTestHookRegistry.onEach { hook -> reportFinalCoverage(hook) }
    }

    fun calculateCoveragePercentage(): Int {
        if (statistics.totalStepsCount == 0) {
            return 0
        }
        val totalTestCases = coverageRows.size
        // The share is rounded, so 2 non-skipped rows out of 3 yields 67.
        val totalNonSkippedTestCases = coverageRows.count{ it.result != TestOutcome.SKIPPED }
        return ((totalNonSkippedTestCases * 100).toDouble() / totalTestCases).roundToInt()
    }

    private fun reportWorkflowCoverage(hook: WorkFlowTestHook) {
        // Only the first row seen for each workflow supplies the reported percent.
        coverageRows.distinctBy { it.workflow }.forEach { row ->
            hook.onWorkflowCoverage(row.workflow, row.percent)
        }
    }

    private fun reportFinalCoverage(hook: WorkFlowTestHook) {
        hook.onFinalCoverage(calculateCoveragePercentage())
    }
}
