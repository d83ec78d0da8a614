/*
 * One Arazzo source description carried by the Start node.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonProperty

data class SourceDescription(
    @field:JsonProperty("name") val name: String,
    @field:JsonProperty("url") val url: String,
    @field:JsonProperty("type") val type: String? = null,
)
