/*
 * Copies the document-level data held by a CircleNode into an OpenAPIWorkflow: the arazzo version,
 * the info block, the source descriptions and the reusable components. Missing version and title
 * values get defaults. Component values are converted into the model's Parameter, SuccessAction,
 * FailureAction and Schema types by the shared FlowElement.FACTORY object mapper. The document
 * passed in is changed in place, and that same instance is returned.
 */
package io.ralraro.arazzo.internal.export

import com.apiflows.model.Components
import com.apiflows.model.FailureAction
import com.apiflows.model.Info
import com.apiflows.model.OpenAPIWorkflow
import com.apiflows.model.Parameter
import com.apiflows.model.SourceDescription
import com.apiflows.model.SuccessAction

import io.ralraro.arazzo.internal.dto.CircleNode
import io.ralraro.arazzo.internal.dto.NodeBase
import io.swagger.v3.oas.models.media.Schema

data class MetaDataWrapper(val node: CircleNode): FlowElement {
    override fun apply(document: OpenAPIWorkflow): OpenAPIWorkflow {
        // When the node gives no version, "1.0.0" is written, so this field is never null after
        // apply.
        document.arazzo = node.data.arazzo ?: "1.0.0"
        document.info = Info().apply {
            title = node.data.info?.title ?: "Arazzo Workflow"
            version = node.data.info?.version ?: "1.0.0"
            description = node.data.info?.description
        }
        // A null list becomes an empty list through orEmpty, so sourceDescriptions is always set,
        // while components stays null when the node has none.
        document.sourceDescriptions = node.data.sourceDescriptions?.map {
            SourceDescription().apply {
                name = it.name
                url = it.url
                type = it.type
            }
        }.orEmpty()
        document.components = node.data.components?.let { components ->
            Components().apply {
                // Each map keeps its keys and only its values are converted. A null map stays null
                // on the Components object.
                this.parameters = components.parameters?.mapValues { entry ->
                    FlowElement.FACTORY.objectMapper().convertValue(entry.value, Parameter::class.java)
                }
                this.successActions = components.successActions?.mapValues { entry ->
                    FlowElement.FACTORY.objectMapper().convertValue(entry.value, SuccessAction::class.java)
                }
                this.failureActions = components.failureActions?.mapValues { entry ->
                    FlowElement.FACTORY.objectMapper().convertValue(entry.value, FailureAction::class.java)
                }
                this.inputs = components.inputs?.mapValues { entry ->
                    FlowElement.FACTORY.objectMapper().convertValue(entry.value, Schema::class.java)
                }
            }
        }
        return document
    }

    override val baseNode: NodeBase get() = node
}
