/*
 * Counts of total and missed steps and workflows summarising one run.
 */
package io.ralraro.arazzo.internal.coverage

data class ArazzoResultStatistics(
    val totalStepsCount: Int,
    val missedStepsCount: Int,
    val totalWorkflows: Int,
    val missedWorkflowsCount: Int,
    val partiallyMissedWorkflowsCount: Int
)
