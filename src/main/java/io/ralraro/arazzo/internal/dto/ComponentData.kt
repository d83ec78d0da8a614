/*
 * The Arazzo components carried by the Start node. Values keep whatever JSON shape they have and
 * are converted back to model types when the flow is turned into a spec.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonProperty

data class ComponentData(
    @field:JsonProperty("parameters") val parameters: Map<String, Any>? = null,
    @field:JsonProperty("successActions") val successActions: Map<String, Any>? = null,
    @field:JsonProperty("failureActions") val failureActions: Map<String, Any>? = null,
    @field:JsonProperty("inputs") val inputs: Map<String, Any>? = null,
)
