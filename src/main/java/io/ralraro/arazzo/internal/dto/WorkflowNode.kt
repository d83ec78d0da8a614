/*
 * Models a workflow node whose Jackson-named properties override NodeBase and are passed on to its
 * constructor, with JSON key "class" bound to className, while data adds the workflow payload.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonTypeName

/**
 * Gives Jackson the type name "workflow" for this subtype.
 */
@JsonTypeName("workflow")
data class WorkflowNode(
    @field:JsonProperty("id") override val id: String,
    @field:JsonProperty("position") override val position: Position,
    @field:JsonProperty("deletable") override val deletable: Boolean = true,
    @field:JsonProperty("parentId") override val parentId: String? = null,
    @field:JsonProperty("extent") override val extent: String? = null,
    @field:JsonProperty("class") override val className: String? = null,
    @field:JsonProperty("data") val data: WorkflowData
) : NodeBase(id, position, deletable, parentId, extent, className)
