/*
 * Models a decision node (success criteria or action) inside its workflow node, with
 * the same NodeBase properties as WorkflowNode and its own data payload.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonTypeName

@JsonTypeName("decision")
data class DecisionNode(
    @field:JsonProperty("id") override val id: String,
    @field:JsonProperty("position") override val position: Position,
    @field:JsonProperty("deletable") override val deletable: Boolean = true,
    @field:JsonProperty("parentId") override val parentId: String? = null,
    @field:JsonProperty("extent") override val extent: String? = null,
    @field:JsonProperty("class") override val className: String? = null,
    @field:JsonProperty("data") val data: DecisionData
) : NodeBase(id, position, deletable, parentId, extent, className)
