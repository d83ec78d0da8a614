/*
 * Holds a success action deserialised through Jackson field annotations, with optional step or
 * workflow targets and criteria.
 */
package io.ralraro.arazzo.internal.model

import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.arazzo.internal.assertion.FlowAction
import io.ralraro.core.pattern.ContractException

data class ArazzoSuccessAction(
    @field:JsonProperty("name") override val name: String,
    @field:JsonProperty("type") override val type: ActionType,
    @field:JsonProperty("stepId") override val stepId: String? = null,
    @field:JsonProperty("workflowId") override val workflowId: String? = null,
    @field:JsonProperty("criteria") override val criteria: List<Criteria> = emptyList(),
) : Action {
    /**
     * Retrying is not allowed for success actions, so this always throws, and the breadcrumb names
     * the action.
     */
    override fun retry(workflow: ArazzoWorkflow, step: ArazzoStep): FlowAction? {
        throw ContractException("Retrying is not valid on SuccessAction", breadCrumb = name)
    }
}
