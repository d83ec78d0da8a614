/*
 * Describes the outcome expected for a step of a workflow, optionally narrowed to one action, with
 * an optional message to report on failure.
 */
package io.ralraro.arazzo.internal.assertion

import com.fasterxml.jackson.annotation.JsonProperty

data class InputAssert(
    @JsonProperty("workflowId") val workflowId: String,
    @JsonProperty("stepId") val stepId: String,
    @JsonProperty("actionId") val actionId: String? = null,
    @JsonProperty("expectation") val expectation: Expectation?,
    @JsonProperty("failureMessage") val failureMessage: String? = null
) {
    /**
     * Joins with " - " and drops a null actionId, so describe("Mismatch") for workflow w1, step s1
     * and no action gives "Mismatch - w1 - s1 - [InputAssert]".
     */
    fun describe(message: String): String =
        listOfNotNull(message, workflowId, stepId, actionId, "[InputAssert]").joinToString(" - ")
}
