/*
 * Represents one named set of workflow inputs and the assertion to check after running them.
 * create splits the context name into a base name, an optional profile and an expected outcome. It
 * moves the $failureMessage entry into that assertion and keeps the remaining entries as input
 * values. Jackson writes only the dot-free name and the assertion.
 */
package io.ralraro.arazzo.internal.assertion

import com.fasterxml.jackson.annotation.JsonGetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

data class InputContext(
    @field:JsonProperty("contextName")
    val contextName: String,
    @field:JsonIgnore // Make sure value isn't present in the JSON
    val value: Map<String, Value> = emptyMap(),
    @field:JsonProperty("assert") // Make sure assert can be found under the key "assert"
    val assertion: InputAssert? = null,
) {
    @JsonGetter("contextName") // Dots in the context name are replaced with underscores
    fun getSafeContextName(): String = contextName.replace(".", "_")

    companion object {
        // Reserved key holding the message for a failed assertion; it is never kept among the
        // input values.
        private const val FAILURE_MESSAGE_KEY = "\$failureMessage"

        fun create(workflowName: String, contextName: String, json: JSONObjectValue): InputContext {
            val (baseName, profileName, expectation) = parseContextName(contextName)
            val failureMessage = json.jsonObject[FAILURE_MESSAGE_KEY]?.toStringLiteral()
            val assertion = InputAssert(workflowName, baseName, profileName, expectation, failureMessage)

            // A context named DEFAULT only supplies shared values, so it gets no assertion.
            return InputContext(
                contextName = contextName,
                value = json.jsonObject.filterKeys { it != FAILURE_MESSAGE_KEY },
                assertion = assertion.takeIf { contextName != WorkflowInputs.DEFAULT_WORKFLOW }
            )
        }

        private fun parseContextName(value: String): Triple<String, String?, Expectation> {
            // The limit of 3 keeps any further dots in the third part, so "a.b.c.d" yields ["a",
            // "b", "c.d"].
            val parts = value.split('.', limit = 3)
            return when (parts.size) {
                1 -> Triple(parts[0], null, Expectation.PASS)
                // With two parts, a suffix matching an Expectation name in any case is the
                // expectation; otherwise it is a profile name. For example, "login.admin" gives
                // profile "admin" and PASS when no Expectation is named ADMIN.
                2 -> {
                    val lastPartUcase = parts[1].uppercase()
                    val expectation = Expectation.entries.firstOrNull { it.name.equals(lastPartUcase, ignoreCase = true) }
                    if (expectation != null) Triple(parts[0], null, expectation)
                    else Triple(parts[0], parts[1], Expectation.PASS)
                }
                // As in the two-part case the expectation is read in any case; an unknown name
                // throws IllegalArgumentException.
                3 -> Triple(parts[0], parts[1], Expectation.valueOf(parts[2].uppercase()))
                else -> throw IllegalArgumentException("Invalid context name: $value")
            }
        }
    }
}
