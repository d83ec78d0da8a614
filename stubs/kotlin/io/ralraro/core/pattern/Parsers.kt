// Stand-in for the io.ralraro.core library (not available): JSON text to values, key optionality and pattern-name delimiters.
package io.ralraro.core.pattern

import com.fasterxml.jackson.core.JsonProcessingException
import io.ralraro.core.Resolver
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.core.value.toValue
import io.ralraro.core.value.valueMapper
import java.io.File

/** A key ending in "?" may be left out. */
fun isOptional(key: String): Boolean = key.endsWith("?")

fun withoutOptionality(key: String): String = key.removeSuffix("?")

/** Pattern names are written in brackets, "Pet" as "(Pet)"; Resolver.newPatterns is keyed that way. */
fun withPatternDelimiters(name: String): String = "($name)"

fun withoutPatternDelimiters(name: String): String = name.removeSurrounding("(", ")")

fun isPatternToken(text: String): Boolean = text.startsWith("(") && text.endsWith(")")

/** Resolves a DeferredPattern by one level through the resolver; other patterns come back unchanged. */
fun resolvedHop(pattern: Pattern, resolver: Resolver): Pattern = when (pattern) {
    is DeferredPattern -> resolver.getPattern(pattern.typeAlias)
    else -> pattern
}

/** JSON object or array text gives that value; any other text gives a scalar (see parsedScalarValue). */
fun parsedValue(content: String?): Value {
    val text = content?.trim() ?: return NullValue
    return when {
        text.startsWith("{") -> parsedJSONObject(text)
        text.startsWith("[") -> parsedJSONArray(text)
        else -> parsedScalarValue(content)
    }
}

fun parsedJSONObject(content: String): JSONObjectValue =
    parsedJSON(content) as? JSONObjectValue ?: throw ContractException("Expected a JSON object, got: $content")

fun parsedJSONArray(content: String): JSONArrayValue =
    parsedJSON(content) as? JSONArrayValue ?: throw ContractException("Expected a JSON array, got: $content")

fun parsedJSON(content: String): Value = try {
    valueMapper.readTree(content).toValue()
} catch (e: JsonProcessingException) {
    throw ContractException("Could not parse JSON: ${e.originalMessage}", exceptionCause = e)
}

/** "12" and "1.5" give numbers, "true"/"false" booleans, "null" or no text NullValue, anything else a string. */
fun parsedScalarValue(content: String?): Value {
    val text = content?.trim() ?: return NullValue
    return when {
        text == "null" -> NullValue
        text == "true" || text == "false" -> BooleanValue(text.toBoolean())
        text.matches(numberRegex) -> NumberValue(text.toIntOrNull() ?: text.toLongOrNull() ?: text.toBigDecimal())
        else -> StringValue(content)
    }
}

private val numberRegex = Regex("""-?(0|[1-9]\d*)(\.\d+)?([eE][+-]?\d+)?""")

/** The JSON value in a file. */
fun readValue(file: File): Value = parsedValue(file.readText())
