/*
 * What a decision node stands for: an action of type end, goto or retry, whose value is written
 * into the action's type, or a step's success criteria.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonValue

enum class DecisionDataType(@get:JsonValue val value: String) {
    END("end"),
    GOTO("goto"),
    RETRY("retry"),
    SUCCESS_CRITERIA("successCriteria");

    companion object {
        fun fromValue(value: String): DecisionDataType =
            entries.firstOrNull { it.value == value } ?: throw IllegalArgumentException("Unknown decision type: $value")
    }
}
