/*
 * One criterion of a decision node. CriteriaType mirrors the Arazzo criterion types and is written
 * and read by its string value.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonValue

data class CriteriaData(
    @field:JsonProperty("context") val context: String? = null,
    @field:JsonProperty("condition") val condition: String,
    @field:JsonProperty("type") val type: CriteriaType? = null,
)

enum class CriteriaType(@get:JsonValue val type: String) {
    SIMPLE("simple"),
    REGEX("regex"),
    JSONPATH("jsonpath"),
    XPATH("xpath");

    companion object {
        fun fromValue(value: String): CriteriaType =
            entries.firstOrNull { it.type == value } ?: throw IllegalArgumentException("Unknown criteria type: $value")
    }
}
