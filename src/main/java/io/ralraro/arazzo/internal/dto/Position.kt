/*
 * Places a node on the flow canvas; exported nodes all sit at (0, 0).
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonProperty

data class Position(
    @field:JsonProperty("x") val x: Number,
    @field:JsonProperty("y") val y: Number
)
