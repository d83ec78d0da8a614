/*
 * The kinds of Arazzo action, written and parsed as their lowercase names: end, goto and retry.
 */
package io.ralraro.arazzo.internal.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import io.ralraro.core.pattern.ContractException

enum class ActionType {
    END,
    GOTO,
    RETRY;

    @JsonValue
    fun value(): String = name.lowercase()

    companion object {
        @JvmStatic
        @JsonCreator
        fun parse(value: String): ActionType {
            return entries.find { it.value() == value } ?: throw ContractException("Action type not supported: $value", breadCrumb = value)
        }
    }
}
