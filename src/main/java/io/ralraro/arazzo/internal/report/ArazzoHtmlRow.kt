/*
 * Holds one row of the HTML report table, one step within a workflow, and flattens it into a
 * string-keyed map that a template can read.
 */
package io.ralraro.arazzo.internal.report

import io.ralraro.arazzo.internal.assertion.TestOutcome

internal data class ArazzoHtmlRow(
    val coverage: Int,
    val workflow: String,
    val step: String,
    val result: TestOutcome,
    val showWorkflow: Boolean,
    val counts: RowCount,
    val workflowRowSpan: Int,
) {
    fun toMap(): Map<String, Any> = mapOf(
        "coverage" to coverage,
        "workflow" to workflow,
        "step" to step,
        "result" to mapOf("value" to result.label),
        "showWorkflow" to showWorkflow,
        "counts" to counts.toMap(),
        "workflowRowSpan" to workflowRowSpan,
    )
}
