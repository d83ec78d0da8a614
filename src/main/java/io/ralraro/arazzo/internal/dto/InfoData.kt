/*
 * The Arazzo info block carried by the Start node.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonProperty

data class InfoData(
    @field:JsonProperty("title") val title: String? = null,
    @field:JsonProperty("version") val version: String? = null,
    @field:JsonProperty("description") val description: String? = null,
)
