/*
 * Binds a decision's JSON fields. name, type, successId, failureId, stepParent and slot must be
 * present, while parent, criteria, workflowId and stepId may be left out and then default to null.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonProperty

data class DecisionData(
    @field:JsonProperty("name") val name: String,
    @field:JsonProperty("type") val type: DecisionDataType,
    @field:JsonProperty("successId") val successId: String,
    @field:JsonProperty("failureId") val failureId: String,
    @field:JsonProperty("stepParent") val stepParent: String,
    @field:JsonProperty("slot") val slot: DecisionSlot,
    @field:JsonProperty("parent") val parent: String? = null,
    @field:JsonProperty("criteria") val criteria: List<CriteriaData>? = null,
    @field:JsonProperty("workflowId") val workflowId: String? = null,
    @field:JsonProperty("stepId") val stepId: String? = null,
)
