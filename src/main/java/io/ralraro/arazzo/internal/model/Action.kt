/*
 * An onSuccess or onFailure action of a step: its name, type, optional step or workflow target and
 * criteria. toFlowAction turns it into the FlowAction the runner follows, or null when one of its
 * criteria is not met against the step's outputs.
 */
package io.ralraro.arazzo.internal.model

import io.ralraro.arazzo.internal.assertion.FlowAction
import io.ralraro.arazzo.internal.assertion.ResolutionError
import io.ralraro.core.pattern.ContractException

sealed interface Action {
    val name: String
    val type: ActionType
    val stepId: String?
    val workflowId: String?
    val criteria: List<Criteria>

    fun retry(workflow: ArazzoWorkflow, step: ArazzoStep): FlowAction?

    fun toFlowAction(workflow: ArazzoWorkflow, step: ArazzoStep, outputs: Map<String, Any>): FlowAction? {
        // Every criterion must hold; an action without criteria always applies.
        if (!criteria.runSteps(step, outputs) { _, result -> result.isSuccess() }.all { it }) return null
        return when (type) {
            ActionType.END -> FlowAction.End
            ActionType.GOTO -> FlowAction.Goto(target() ?: throw ContractException("Goto action $name needs a stepId or workflowId", breadCrumb = name))
            ActionType.RETRY -> retry(workflow, step)
        }
    }

    // A stepId is looked up in the current workflow, a workflowId among all workflows.
    fun target(): ResolutionError? =
        stepId?.let { ResolutionError.StepNotFound(it) } ?: workflowId?.let { ResolutionError.WorkflowNotFound(it) }
}
