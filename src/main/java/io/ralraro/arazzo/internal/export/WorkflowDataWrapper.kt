/*
 * Creates a Workflow from a WorkflowNode and appends it to document.workflows, where the step and
 * criteria wrappers later look it up by workflowId. Inputs are converted to a Schema by the shared
 * object mapper, and null inputs become an empty object schema.
 */
package io.ralraro.arazzo.internal.export

import com.apiflows.model.OpenAPIWorkflow
import com.apiflows.model.Workflow

import io.ralraro.arazzo.internal.dto.NodeBase
import io.ralraro.arazzo.internal.dto.WorkflowNode
import io.swagger.v3.oas.models.media.ObjectSchema
import io.swagger.v3.oas.models.media.Schema

data class WorkflowDataWrapper(
    val node: WorkflowNode,
) : FlowElement {
    override fun apply(document: OpenAPIWorkflow): OpenAPIWorkflow {
        val workflow = Workflow().apply {
            workflowId = node.data.workflowId
            summary = node.data.summary
            description = node.data.description
            inputs = node.data.inputs?.let {
                FlowElement.FACTORY.objectMapper().convertValue(it, Schema::class.java)
            } ?: ObjectSchema()
            dependsOn = node.data.dependsOn
            outputs = node.data.outputs
        }
        // Nothing checks for duplicates, so two nodes with the same workflowId add two entries,
        // and later lookups match the first one.
        document.workflows.add(workflow)
        return document
    }

    override val baseNode: NodeBase get() = node
}
