/*
 * Extension helpers for building example requests and responses: path generation from supplied
 * values, placeholder values per pattern kind, adding a response header and reading a scenario's
 * response content type.
 */
package io.ralraro.arazzo.internal.example

import io.ralraro.core.Dictionary
import io.ralraro.core.HttpRequestPattern
import io.ralraro.core.HttpResponse
import io.ralraro.core.NoBodyPattern
import io.ralraro.core.Resolver
import io.ralraro.core.Scenario
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.DictionaryPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.SequenceType
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.core.value.emptyString

fun HttpRequestPattern.generatePath(values: Map<String, Value>, resolver: Resolver): String {
    // Without a path pattern the path is simply the root, "/".
    if (httpPathPattern == null) return "/"
    // Supplied values are nested under PARAMETERS, then PATH, in a dictionary on a copy of the
    // resolver, and path generation runs with that copy.
    val seededResolver =
        resolver.copy(dictionary = Dictionary.from(mapOf("PARAMETERS" to JSONObjectValue(mapOf("PATH" to JSONObjectValue(values))))))
    return httpPathPattern!!.generate(seededResolver)
}

/**
 * Placeholder value for a pattern: an empty object, an empty array or "(anyvalue)".
 */
fun Pattern.generateValue(resolver: Resolver): Value = when (this) {
    is NoBodyPattern -> emptyString
    is DeferredPattern -> resolvedHop(this, resolver).generateValue(resolver)
    is JSONObjectPattern, is DictionaryPattern -> JSONObjectValue(emptyMap())
    is SequenceType -> JSONArrayValue(emptyList())
    else -> StringValue("(anyvalue)")
}

/**
 * Map plus replaces an existing header with the same name, so the last value set wins.
 */
fun HttpResponse.withHeader(name: String, value: String): HttpResponse =
    copy(headers = headers + (name to value))

fun Scenario.responseContentType(): String? =
    httpResponsePattern.headersPattern.contentType
