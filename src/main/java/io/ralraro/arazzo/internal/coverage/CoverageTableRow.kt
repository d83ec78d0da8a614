/*
 * One row of the coverage table: a workflow, its coverage percentage and the outcome of one of
 * its steps.
 */
package io.ralraro.arazzo.internal.coverage

import io.ralraro.arazzo.internal.assertion.TestOutcome

internal data class CoverageTableRow(
    val workflow: String,
    val step: String,
    val percent: Int,
    val result: TestOutcome
)
