/*
 * Carries a circle node's data for JSON binding: a required label and handle list, plus optional
 * Arazzo document parts that stay null when absent. inputJson is typed Any, so it keeps whatever
 * JSON shape it receives.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonProperty

data class CircleData(
    @field:JsonProperty("label") val label: String,
    @field:JsonProperty("handles") val handles: List<Handle>,
    @field:JsonProperty("arazzo") val arazzo: String? = null,
    @field:JsonProperty("info") val info: InfoData? = null,
    @field:JsonProperty("sourceDescriptions") val sourceDescriptions: List<SourceDescription>? = null,
    @field:JsonProperty("components") val components: ComponentData? = null,
    @field:JsonProperty("inputJson") val inputJson: Any? = null,
    @field:JsonProperty("arazzoSpec") val arazzoSpec: String? = null,
)
