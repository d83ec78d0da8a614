/*
 * Builds one Step from a StepNode and appends it to the steps of the workflow whose workflowId
 * equals the node's parent. That workflow must already be in document.workflows, so the
 * WorkflowDataWrapper for it has to be applied first; otherwise apply throws
 * IllegalArgumentException.
 */
package io.ralraro.arazzo.internal.export

import com.apiflows.model.OpenAPIWorkflow
import com.apiflows.model.Parameter
import com.apiflows.model.RequestBody
import com.apiflows.model.Step

import io.ralraro.arazzo.internal.dto.NodeBase
import io.ralraro.arazzo.internal.dto.StepNode

data class StepDataWrapper(val node: StepNode): FlowElement {
    override fun apply(document: OpenAPIWorkflow): OpenAPIWorkflow {
        val step = Step().apply {
            stepId = node.data.stepId
            description = node.data.description
            operationId = node.data.operationId
            // operationPath is only used when no operationId is given
            operationPath = node.data.operationPath.takeUnless { node.data.operationId != null }
            workflowId = node.data.workflowId
            requestBody = node.data.requestBody?.let {
                RequestBody().apply {
                    contentType = it.contentType
                    payload = it.payload
                }
            }
            parameters = node.data.parameters.orEmpty().mapTo(mutableListOf()) {
                Parameter().apply {
                    name = it.name
                    // The value is stored through toString, and the location comes from the nested
                    // in field of the parameter's in object.
                    value = it.value.toString()
                    `in` = it.`in`.`in`
                }
            }
            outputs = node.data.outputs.orEmpty().toMutableMap()
        }

        // The first workflow with a matching id receives the step, and steps are appended in the
        // order the wrappers are applied.
        document.workflows.find {
            it.workflowId == node.data.parent
        }?.also {
            it.steps.add(step)
        } ?: throw IllegalArgumentException("Workflow not found: ${node.data.workflowId}")

        return document
    }

    override val baseNode: NodeBase get() = node
}
