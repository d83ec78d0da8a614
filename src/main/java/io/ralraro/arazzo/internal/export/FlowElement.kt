/*
 * Defines the contract that every exported flow piece follows: it wraps one graph node and folds
 * itself into an OpenAPIWorkflow, then returns that workflow for the next element. The companion
 * maps a node to its wrapper type and holds one shared YAML ObjectMapper for output.
 */
package io.ralraro.arazzo.internal.export

import com.apiflows.model.OpenAPIWorkflow
import com.apiflows.model.Step
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator
import io.ralraro.arazzo.internal.cli.SchemaMixin
import io.ralraro.arazzo.internal.cli.StepMixin
import io.ralraro.arazzo.internal.dto.CircleNode
import io.ralraro.arazzo.internal.dto.DecisionDataType
import io.ralraro.arazzo.internal.dto.DecisionNode
import io.ralraro.arazzo.internal.dto.NodeBase
import io.ralraro.arazzo.internal.dto.StepNode
import io.ralraro.arazzo.internal.dto.WorkflowNode
import io.swagger.v3.oas.models.media.Schema

sealed interface FlowElement {
    val baseNode: NodeBase
    fun apply(document: OpenAPIWorkflow): OpenAPIWorkflow
    companion object FACTORY {
        /**
         * The YAML is written without the leading "---" document-start marker.
         */
        private val yamlFactory = YAMLFactory().disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER)
        private val mapper: ObjectMapper = ObjectMapper(yamlFactory).apply {
            // NON_EMPTY leaves out null and empty values, so unset model fields do not appear in
            // the YAML.
            setSerializationInclusion(JsonInclude.Include.NON_EMPTY)
            // The mixins attach Jackson annotations from SchemaMixin and StepMixin to Schema and
            // Step without changing those classes.
            addMixIn(Schema::class.java, SchemaMixin::class.java)
            addMixIn(Step::class.java, StepMixin::class.java)
        }
        fun objectMapper(): ObjectMapper = mapper
        fun create(node: NodeBase, handle: String?): FlowElement?{
            // The End node has no wrapper, and callers skip it when they get null.
            if(node.id == "End") return null
            return when(node){
                is CircleNode -> MetaDataWrapper(node)
                is WorkflowNode -> WorkflowDataWrapper(node)
                is StepNode -> StepDataWrapper(node)
                is DecisionNode -> if(node.data.type == DecisionDataType.SUCCESS_CRITERIA) SuccessCriteriaDataWrapper(node) else ActionDataWrapper(node, handle)
            }
        }
    }
}
