/*
 * Turns a decision node into an Arazzo success or failure action and attaches it to a step that is
 * already in the workflow document. apply first builds the criteria list from the node data. The
 * node's slot then picks whether the action goes into the step's onSuccess or onFailure list. The
 * step is found through the node's parent workflow id and step parent id, so that workflow and its
 * step must be applied before this element, or the lookup throws.
 */
package io.ralraro.arazzo.internal.export

import com.apiflows.model.Criterion
import com.apiflows.model.FailureAction
import com.apiflows.model.OpenAPIWorkflow
import com.apiflows.model.Step
import com.apiflows.model.SuccessAction
import io.ralraro.arazzo.internal.dto.DecisionNode
import io.ralraro.arazzo.internal.dto.DecisionSlot
import io.ralraro.arazzo.internal.dto.NodeBase

data class ActionDataWrapper(val node: DecisionNode, val handle: String?): FlowElement {
    override val baseNode: NodeBase get() = node // keep for interface use

    override fun apply(document: OpenAPIWorkflow): OpenAPIWorkflow {
        val criteria =
            node.data.criteria?.map {
                val criterion = Criterion()
                // A criterion with no type is written with type "simple".
                criterion.type = it.type?.type ?: "simple"
                criterion.context = it.context
                criterion.condition = it.condition
                criterion
            } ?: emptyList()
        // Only ON_SUCCESS goes to onSuccess; every other slot value is written as a failure
        // action.
        return if(node.data.slot == DecisionSlot.ON_SUCCESS) { addSuccessAction(document, criteria)}
        else addFailureAction(document, criteria)
    }

    private fun addSuccessAction(openApiWorkflow: OpenAPIWorkflow, criteria: List<Criterion>): OpenAPIWorkflow {
        val step = resolveStep(openApiWorkflow)
        val action = SuccessAction()

        action.name = node.data.name
        action.type = node.data.type.value
        action.workflowId = node.data.workflowId
        action.stepId = node.data.stepId
        action.criteria = criteria
        step.onSuccess.add(action)
        return openApiWorkflow
    }

    private fun addFailureAction(openApiWorkflow: OpenAPIWorkflow, criteria: List<Criterion>): OpenAPIWorkflow {
        val step = resolveStep(openApiWorkflow)
        val action = FailureAction()
        action.name = node.data.name
        action.type = node.data.type.value
        action.workflowId = node.data.workflowId
        action.stepId = node.data.stepId
        action.criteria = criteria
        step.onFailure.add(action)
        return openApiWorkflow
    }

    /**
     * Both lookups take the first match and throw IllegalArgumentException when nothing matches,
     * so a missing parent aborts the whole export.
     */
    private fun resolveStep(openApiWorkflow: OpenAPIWorkflow): Step{
        val workflow = openApiWorkflow.workflows.firstOrNull {
            it.workflowId == node.data.parent
        } ?: throw IllegalArgumentException("Workflow not found: ${node.data.workflowId}")
        return workflow.steps.find { it.stepId == node.data.stepParent } ?: throw IllegalArgumentException("Step not found: ${node.data.stepId}")
    }
}
