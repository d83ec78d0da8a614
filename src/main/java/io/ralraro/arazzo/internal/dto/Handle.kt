/*
 * A connection point on a circle node: Start has a source handle at the bottom, End a target
 * handle at the top.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonProperty

data class Handle(
    @field:JsonProperty("id") val id: String,
    @field:JsonProperty("type") val type: HandleType,
    @field:JsonProperty("position") val position: HandlePosition,
)

enum class HandleType { SOURCE, TARGET }

enum class HandlePosition { TOP, BOTTOM }
