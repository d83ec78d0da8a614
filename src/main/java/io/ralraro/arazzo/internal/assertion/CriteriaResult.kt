/*
 * Holds one evaluated criterion, the context values it was checked against and whether it held,
 * under fixed JSON keys.
 */
package io.ralraro.arazzo.internal.assertion

import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.arazzo.internal.model.Criteria

data class CriteriaResult(
    @JsonProperty("criteria") val criteria: Criteria,
    @JsonProperty("context") val context: Map<String, Any?>,
    @JsonProperty("satisfied") val satisfied: Boolean
)
