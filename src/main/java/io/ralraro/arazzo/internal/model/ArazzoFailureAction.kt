/*
 * Holds a failure action: like a success action it may target a step or workflow under criteria,
 * and a retry action also carries its retry limit, the delay before each retry, and the retries
 * still left, which start at the limit.
 */
package io.ralraro.arazzo.internal.model

import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.arazzo.internal.assertion.FlowAction

data class ArazzoFailureAction(
    @field:JsonProperty("name") override val name: String,
    @field:JsonProperty("type") override val type: ActionType,
    @field:JsonProperty("stepId") override val stepId: String? = null,
    @field:JsonProperty("workflowId") override val workflowId: String? = null,
    @field:JsonProperty("criteria") override val criteria: List<Criteria> = emptyList(),
    @field:JsonProperty("retryLimit") val retryLimit: Int = 1,
    @field:JsonProperty("retryAfterMs") val retryAfterMs: Long = 0,
    @field:JsonProperty("retries") val retries: Int = retryLimit,
) : Action {
    /**
     * The runner stops retrying once no retries are left; an optional target runs before the
     * retried step.
     */
    override fun retry(workflow: ArazzoWorkflow, step: ArazzoStep): FlowAction? {
        return FlowAction.Retry(action = this, retryAfter = retryAfterMs, retryLimit = retries, target = target())
    }
}
