/*
 * Base of the flow graph nodes. Jackson writes and reads the subtype through a "type" property, so
 * a serialized node list reads back into the same node classes.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(CircleNode::class),
    JsonSubTypes.Type(WorkflowNode::class),
    JsonSubTypes.Type(StepNode::class),
    JsonSubTypes.Type(DecisionNode::class),
)
sealed class NodeBase(
    open val id: String,
    open val position: Position,
    open val deletable: Boolean,
    open val parentId: String?,
    open val extent: String?,
    open val className: String?,
)
