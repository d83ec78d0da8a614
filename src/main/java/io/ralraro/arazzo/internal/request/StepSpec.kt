/*
 * One path through a workflow for the generated inputs document: a step, one of its actions, the
 * ids of the steps that run on that path and the workflow inputs those steps refer to. The path is
 * written as "<stepId>.<actionName>", the context name that InputContext parses.
 */
package io.ralraro.arazzo.internal.request

data class StepSpec(
    val stepId: String,
    val actionName: String,
    val reachable: Set<String>,
    val requiredInputs: Set<String> = emptySet()
) {
    val basePath: String get() = stepId
    val path: String get() = actionName
}
