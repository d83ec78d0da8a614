/*
 * Lists the supported criteria types with their lowercase serialized names. Jackson writes each
 * entry as its value through toString and reads it back through fromValue. fromValue needs an
 * exact, case-sensitive match, so "JsonPath" throws ContractException.
 */
package io.ralraro.arazzo.internal.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonValue
import io.ralraro.core.pattern.ContractException

enum class CriteriaType(@field:JsonProperty("value") val value: String) {
    SIMPLE("simple"),
    REGEX("regex"),
    JSON_PATH("jsonpath"),
    XPATH("xpath");

    @JsonValue
    override fun toString(): String {
        return value
    }

    companion object {
        @JvmStatic
        @JsonCreator
        fun fromValue(source: String): CriteriaType {
            return entries.find { it.value == source } ?: throw ContractException("Criteria type not supported: $source", breadCrumb = source)
        }
    }
}
