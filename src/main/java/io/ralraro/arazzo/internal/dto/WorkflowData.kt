/*
 * Binds a workflow node's data. inputs is typed Any, so it holds a Schema when exported and the
 * plain JSON shape when read back.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonProperty

data class WorkflowData(
    @field:JsonProperty("workflowId") val workflowId: String,
    @field:JsonProperty("summary") val summary: String? = null,
    @field:JsonProperty("description") val description: String? = null,
    @field:JsonProperty("inputs") val inputs: Any? = null,
    @field:JsonProperty("dependsOn") val dependsOn: List<String>? = null,
    @field:JsonProperty("outputs") val outputs: Map<String, String>? = null,
)
