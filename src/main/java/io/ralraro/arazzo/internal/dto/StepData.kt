/*
 * Holds one step's data for Jackson JSON binding. Three required strings identify the step and its
 * OpenAPI file. Every other property is nullable and defaults to null in the constructor.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonProperty

data class StepData(
    @field:JsonProperty("method") val method: String,
    @field:JsonProperty("openApiFile") val openApiFile: String,
    @field:JsonProperty("stepId") val stepId: String,
    @field:JsonProperty("parent") val parent: String? = null,
    @field:JsonProperty("description") val description: String? = null,
    @field:JsonProperty("operationId") val operationId: String? = null,
    @field:JsonProperty("operationPath") val operationPath: String? = null,
    @field:JsonProperty("workflowId") val workflowId: String? = null,
    @field:JsonProperty("parameters") val parameters: List<StepDataParameter>? = null,
    @field:JsonProperty("requestBody") val requestBody: StepDataRequestBody? = null,
    @field:JsonProperty("outputs") val outputs: Map<String, String>? = null
)
