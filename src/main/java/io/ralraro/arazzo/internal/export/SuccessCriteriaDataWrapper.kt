/*
 * Maps a DecisionNode's criteria to Criterion objects and sets them as the successCriteria of a
 * step. That step is found by stepParent inside the workflow matched by parent. Both the workflow
 * and the step must already exist in the document, so their wrappers have to run first.
 */
package io.ralraro.arazzo.internal.export

import com.apiflows.model.Criterion
import com.apiflows.model.OpenAPIWorkflow

import io.ralraro.arazzo.internal.dto.DecisionNode
import io.ralraro.arazzo.internal.dto.NodeBase

data class SuccessCriteriaDataWrapper(val node: DecisionNode) : FlowElement {
    override fun apply(document: OpenAPIWorkflow): OpenAPIWorkflow {
        val criteria = node.data.criteria?.map { cr ->
            Criterion().apply {
                // A criterion without a type is written as "simple".
                type = cr.type?.type ?: "simple"
                context = cr.context
                condition = cr.condition
            }
        }

        document.workflows.find {
            it.workflowId == node.data.parent
        }?.also { workflow ->
            workflow.steps.find {
                it.stepId == node.data.stepParent
            }?.also { step ->
                step.successCriteria = criteria.orEmpty().toMutableList()
            } ?: throw IllegalArgumentException("Step not found: ${node.data.stepId}")
        } ?: throw IllegalArgumentException("Workflow not found: ${node.data.workflowId}")

        return document
    }

    override val baseNode: NodeBase get() = node
}
