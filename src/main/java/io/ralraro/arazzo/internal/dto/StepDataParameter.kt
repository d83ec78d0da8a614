/*
 * One step parameter with its location. ParameterIn is written and read by its lowercase name.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonValue

data class StepDataParameter(
    @field:JsonProperty("name") val name: String,
    @field:JsonProperty("in") val `in`: ParameterIn,
    @field:JsonProperty("value") val value: Any,
)

enum class ParameterIn(@get:JsonValue val `in`: String) {
    PATH("path"),
    QUERY("query"),
    HEADER("header");

    companion object {
        fun fromValue(value: String): ParameterIn =
            entries.firstOrNull { it.`in` == value } ?: throw IllegalArgumentException("Unknown parameter location: $value")
    }
}
