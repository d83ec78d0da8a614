/*
 * Checks one workflow criterion against a map of runtime values and returns a Result. evaluate
 * picks the path by type. Simple conditions are run as MVEL boolean expressions. Regex criteria
 * become an MVEL `~=` expression built from the context name. JsonPath criteria first read the
 * context out of the values map, then apply the condition to that sub-value. Errors raised while
 * evaluating become Failure results. A blank context, or the xpath type, throws ContractException
 * instead.
 */
package io.ralraro.arazzo.internal.model

import com.fasterxml.jackson.annotation.JsonProperty
import com.jayway.jsonpath.JsonPath
import io.ralraro.arazzo.internal.keypath.FactCollector
import io.ralraro.arazzo.internal.parser.ExpressionTokenizer
import io.ralraro.arazzo.internal.parser.tokens.IdentifierToken
import io.ralraro.core.Result
import io.ralraro.core.log.consoleDebug
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.exceptionCauseMessage
import org.mvel2.MVEL

data class Criteria(
    @field:JsonProperty("condition") val condition: String,
    @field:JsonProperty("context") val context: String? = null,
    @field:JsonProperty("type") val type: CriteriaType
) {
    fun evaluate(values: Map<String, Any>): Result {
        return when(type) {
            // Every "$" is stripped, not only a leading one, so "$statusCode == 200" is evaluated
            // as "statusCode == 200".
            CriteriaType.SIMPLE -> evaluateExpression(condition.replace("$", ""), values)
            CriteriaType.REGEX -> evaluateRegex(values)
            CriteriaType.JSON_PATH -> evaluateJsonPath(values)
            CriteriaType.XPATH -> throw ContractException("Criteria type not yet supported: ${type.value}", breadCrumb = type.value)
        }
    }

    private fun evaluateJsonPath(values: Map<String, Any>): Result {
        if(context.isNullOrBlank()) throw ContractException("Context cannot be empty for JsonPath criteria", breadCrumb = condition)
        // Turns a context such as "$response.body" into the path "$.response.body", which reads
        // key "response" and then "body" from the values map.
        val path = "$." + context.removePrefix("$")
        val contextValue = try {
            JsonPath.read<Any>(values, path)
        } catch(e: Throwable) {
            consoleDebug(exceptionCauseMessage(e))
            return Result.Failure("Evaluation failed for context: $context, condition: $condition. Error: ${e.message}")
        }

        // The condition is a separate path applied to the value read from the context, not to the
        // whole values map.
        val conditionValue = try { JsonPath.read<Any>(contextValue, condition) } catch(e: Throwable) {
            return Result.Failure("Criteria evaluation error: $condition. Error: ${e.message}")
        }

        // A list result, as filter paths return, counts as met only when non-empty. A null result
        // fails. Any other value succeeds, including false.
        return when(conditionValue) {
            is List<*> -> when {
                conditionValue.isNotEmpty() -> Result.Success()
                else -> Result.Failure("Criteria not met: $condition")
            }
            null -> Result.Failure("Criteria not met: $condition")
            else -> Result.Success()
        }
    }

    private fun evaluateRegex(values: Map<String, Any>): Result {
        if(context.isNullOrBlank()) throw ContractException("Context cannot be empty for Regex criteria", breadCrumb = condition)
        // For example, context "$statusCode" with condition "^2" produces "statusCode ~= '^2'".
        return evaluateExpression("${context.removePrefix("$")} ~= '$condition'", values)
    }

    private fun evaluateExpression(expression: String, values: Map<String, Any>): Result {
        // Register every identifier referenced by the expression so that MVEL can resolve it
        val ids = ExpressionTokenizer(expression).tokenize(expression).filterIsInstance<IdentifierToken>().filterNot { it.text() == "null" }.map { it.text().removePrefix("$") }
        // The MVEL variable map starts from values, and each tokenized identifier is passed to
        // addKey with a null value.
        val finalValues = FactCollector.ValueFactory.fromMap(values).apply { ids.forEach { id -> addKey(id, null, false) } }.build()

        val result = try {
            // Any Throwable from MVEL becomes a Failure carrying the expression, so a malformed
            // expression is reported as a result rather than thrown.
            MVEL.evalToBoolean(expression, finalValues)
        } catch(e: Throwable) {
            consoleDebug(exceptionCauseMessage(e))
            return Result.Failure("Evaluation failed: $expression. Error: ${e.message}")
        }

        // Only a true result counts as met.
        return when (result) {
            true -> Result.Success()
            else -> Result.Failure("Criteria not met: $expression")
        }
    }
}
