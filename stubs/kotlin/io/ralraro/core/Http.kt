// Stand-in for the io.ralraro.core library (not available): HTTP requests and responses, and the patterns that match and generate them.
package io.ralraro.core

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import io.ralraro.conversions.APIKeyInHeaderSecurityScheme
import io.ralraro.conversions.APIKeyInQueryParamSecurityScheme
import io.ralraro.conversions.BasicAuthSecurityScheme
import io.ralraro.conversions.BearerSecurityScheme
import io.ralraro.conversions.CompositeSecurityScheme
import io.ralraro.conversions.OpenAPISecurityScheme
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.pattern.isOptional
import io.ralraro.core.pattern.withoutOptionality
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import java.util.Base64

/** The body of a message that has none. */
object NoBodyValue : Value {
    override fun toJSONNode(): JsonNode = JsonNodeFactory.instance.textNode("")
    override fun toStringLiteral(): String = ""
    override fun displayableType(): String = "no body"
    override fun toString(): String = ""
}

/** Matches a missing (or empty) body and generates none. */
object NoBodyPattern : Pattern {
    override val pattern: Any get() = "(nobody)"
    override val typeName: String get() = "no body"

    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (sampleData == null || sampleData == NoBodyValue || sampleData.toStringLiteral().isEmpty()) Result.Success()
        else Result.Failure("Expected no body, actual was ${sampleData.displayableType()}: ${sampleData.toStringLiteral()}")

    override fun generate(resolver: Resolver): Value = NoBodyValue
}

data class HttpRequest(
    val method: String? = null,
    val path: String? = null,
    val headers: Map<String, String> = emptyMap(),
    val body: Value = NoBodyValue,
    val queryParams: Map<String, String> = emptyMap()
) {
    fun updateBody(body: Value): HttpRequest = copy(body = body)
    fun updatePath(path: String): HttpRequest = copy(path = path)
    fun updateHeader(name: String, value: String): HttpRequest = copy(headers = headers + (name to value))
    fun updateQueryParam(name: String, value: String): HttpRequest = copy(queryParams = queryParams + (name to value))

    fun toLogString(): String {
        val query = queryParams.entries.joinToString("&") { "${it.key}=${it.value}" }.let { if (it.isEmpty()) "" else "?$it" }
        return logString("${method.orEmpty()} ${path ?: "/"}$query", headers, body)
    }
}

data class HttpResponse(
    val status: Int = 0,
    val headers: Map<String, String> = emptyMap(),
    val body: Value = NoBodyValue
) {
    fun updateBody(body: Value): HttpResponse = copy(body = body)

    fun toLogString(): String = logString("$status", headers, body)
}

private fun logString(firstLine: String, headers: Map<String, String>, body: Value): String =
    (listOf(firstLine) + headers.map { "${it.key}: ${it.value}" }).joinToString("\n") +
        body.toStringLiteral().let { if (it.isEmpty()) "" else "\n\n$it" }

/** Words the mismatches found when matching a request. */
interface MismatchMessages {
    fun mismatchMessage(expected: String, actual: String): String = "Expected $expected, actual was $actual"
    fun expectedKeyWasMissing(keyLabel: String, keyName: String): String = "Expected $keyLabel named \"$keyName\" was missing"
}

object DefaultMismatchMessages : MismatchMessages

/** One segment of a path: a literal (ExactValuePattern) or a parameter with its name in [key]. */
data class URLPathSegmentPattern(val pattern: Pattern, val key: String? = null)

/** Path parameters are generated from the dictionary under PARAMETERS.PATH.<key> when it has them. */
data class HttpPathPattern(val pathSegmentPatterns: List<URLPathSegmentPattern>, val path: String) {
    fun generate(resolver: Resolver): String = "/" + pathSegmentPatterns.joinToString("/") { segment ->
        val given = segment.key?.let { resolver.dictionary.lookup("PARAMETERS.PATH.$it") }
        (given ?: resolver.forKey(segment.key.orEmpty()).generate(segment.pattern)).toStringLiteral()
    }

    fun matches(path: String, resolver: Resolver, mismatchMessages: MismatchMessages = DefaultMismatchMessages): Result {
        val segments = path.substringBefore("?").trim('/').split("/").filter { it.isNotEmpty() }
        if (segments.size != pathSegmentPatterns.size)
            return Result.Failure(mismatchMessages.mismatchMessage("path ${this.path}", path))
        return Result.fromResults(pathSegmentPatterns.zip(segments).map { (segment, text) ->
            matchesText(segment.pattern, text, resolver).breadCrumb(segment.key ?: "")
        })
    }
}

/** Builds a path pattern from an OpenAPI path such as /pets/{id}, with the given parameter patterns. */
fun buildHttpPathPattern(path: String, params: Map<String, Pattern> = emptyMap()): HttpPathPattern =
    HttpPathPattern(path.trim('/').split("/").filter { it.isNotEmpty() }.map { segment ->
        if (segment.startsWith("{") && segment.endsWith("}")) segment.removeSurrounding("{", "}").let { URLPathSegmentPattern(params[it] ?: StringPattern(), it) }
        else URLPathSegmentPattern(ExactValuePattern(StringValue(segment)))
    }, path)

/** Header patterns (keys ending in "?" are optional) and the content type of the body. */
data class HttpHeadersPattern(val pattern: Map<String, Pattern> = emptyMap(), val contentType: String? = null)

data class HttpQueryParamPattern(val queryPatterns: Map<String, Pattern> = emptyMap())

/**
 * Parses text from the wire as the pattern's type, then matches it.
 */
private fun matchesText(pattern: Pattern, text: String, resolver: Resolver): Result {
    val value = runCatching { pattern.parse(text, resolver) }.getOrElse { return Result.Failure(it.message ?: "Could not read \"$text\" as ${pattern.typeName}") }
    return pattern.matches(value, resolver)
}

private fun matchesParams(patterns: Map<String, Pattern>, actual: Map<String, String>, label: String, resolver: Resolver, messages: MismatchMessages, ignoreCase: Boolean = false): Result =
    Result.fromResults(patterns.map { (key, pattern) ->
        val name = withoutOptionality(key)
        val text = actual.entries.firstOrNull { it.key.equals(name, ignoreCase) }?.value
        when {
            text != null -> matchesText(pattern, text, resolver).breadCrumb(name)
            isOptional(key) -> Result.Success()
            else -> Result.Failure(messages.expectedKeyWasMissing(label, name), breadCrumb = name)
        }
    })

/**
 * Parameters the dictionary holds under PARAMETERS.<location>.<name> are taken from it; other
 * mandatory ones are generated, other optional ones left out.
 */
private fun generateParams(patterns: Map<String, Pattern>, location: String, resolver: Resolver): Map<String, String> =
    patterns.mapNotNull { (key, pattern) ->
        val name = withoutOptionality(key)
        val given = resolver.dictionary.lookup("PARAMETERS.$location.$name")
        when {
            given != null -> name to given.toStringLiteral()
            isOptional(key) -> null
            else -> name to resolver.forKey(name).generate(pattern).toStringLiteral()
        }
    }.toMap()

data class HttpRequestPattern(
    val headersPattern: HttpHeadersPattern = HttpHeadersPattern(),
    val httpPathPattern: HttpPathPattern? = null,
    val httpQueryParamPattern: HttpQueryParamPattern = HttpQueryParamPattern(),
    val method: String? = null,
    val body: Pattern = NoBodyPattern,
    val securitySchemes: List<OpenAPISecurityScheme> = emptyList()
) {
    fun matches(request: HttpRequest, resolver: Resolver, mismatchMessages: MismatchMessages = DefaultMismatchMessages): Result {
        val methodResult = if (method == null || method.equals(request.method, ignoreCase = true)) Result.Success()
        else Result.Failure(mismatchMessages.mismatchMessage(method, request.method.toString()), breadCrumb = "METHOD")
        val pathResult = httpPathPattern?.matches(request.path ?: "/", resolver, mismatchMessages)?.breadCrumb("PATH") ?: Result.Success()
        val queryResult = matchesParams(httpQueryParamPattern.queryPatterns, request.queryParams, "query param", resolver, mismatchMessages).breadCrumb("QUERY-PARAMS")
        val headerResult = matchesParams(headersPattern.pattern, request.headers, "header", resolver, mismatchMessages, ignoreCase = true).breadCrumb("HEADERS")
        val bodyResult = body.matches(request.body, resolver).breadCrumb("BODY")
        return Result.fromResults(listOf(methodResult, pathResult, queryResult, headerResult, bodyResult)).breadCrumb("REQUEST")
    }

    fun generate(resolver: Resolver): HttpRequest {
        val security = securitySchemes.firstOrNull()?.let { securityParams(it, resolver) }.orEmpty()
        val contentType = headersPattern.contentType?.let { mapOf("Content-Type" to it) }.orEmpty()
        return HttpRequest(
            method = method,
            path = httpPathPattern?.generate(resolver) ?: "/",
            headers = contentType + generateParams(headersPattern.pattern, "HEADER", resolver) + security.filterKeys { it.first == "HEADER" }.mapKeys { it.key.second },
            body = if (body == NoBodyPattern) NoBodyValue else resolver.generate(body),
            queryParams = generateParams(httpQueryParamPattern.queryPatterns, "QUERY", resolver) + security.filterKeys { it.first == "QUERY" }.mapKeys { it.key.second }
        )
    }

    /**
     * The credentials of one scheme, keyed by location and name: the dictionary's when it has
     * them, otherwise generated.
     */
    private fun securityParams(scheme: OpenAPISecurityScheme, resolver: Resolver): Map<Pair<String, String>, String> {
        fun param(location: String, name: String, generated: () -> String) =
            mapOf((location to name) to (resolver.dictionary.lookup("PARAMETERS.$location.$name")?.toStringLiteral() ?: generated()))
        val token = { StringPattern().generate(resolver).toStringLiteral() }
        return when (scheme) {
            is APIKeyInHeaderSecurityScheme -> param("HEADER", scheme.name, token)
            is APIKeyInQueryParamSecurityScheme -> param("QUERY", scheme.name, token)
            is BearerSecurityScheme -> param("HEADER", "Authorization") { "Bearer ${token()}" }
            is BasicAuthSecurityScheme -> param("HEADER", "Authorization") { "Basic " + Base64.getEncoder().encodeToString("${token()}:${token()}".toByteArray()) }
            is CompositeSecurityScheme -> scheme.schemes.fold(emptyMap()) { acc, nested -> acc + securityParams(nested, resolver) }
            else -> emptyMap()
        }
    }
}

data class HttpResponsePattern(
    val headersPattern: HttpHeadersPattern = HttpHeadersPattern(),
    val status: Int = 0,
    val body: Pattern = NoBodyPattern
) {
    fun matches(response: HttpResponse, resolver: Resolver, mismatchMessages: MismatchMessages = DefaultMismatchMessages): Result {
        val statusResult = if (response.status == status) Result.Success()
        else Result.Failure(mismatchMessages.mismatchMessage("status $status", "${response.status}"), breadCrumb = "STATUS")
        val headerResult = matchesParams(headersPattern.pattern, response.headers, "header", resolver, mismatchMessages, ignoreCase = true).breadCrumb("HEADERS")
        return Result.fromResults(listOf(statusResult, headerResult, body.matches(response.body, resolver).breadCrumb("BODY"))).breadCrumb("RESPONSE")
    }

    fun generateResponse(resolver: Resolver): HttpResponse = HttpResponse(
        status = status,
        headers = headersPattern.contentType?.let { mapOf("Content-Type" to it) }.orEmpty() +
            headersPattern.pattern.filterKeys { !isOptional(it) }.map { (key, pattern) -> key to resolver.forKey(key).generate(pattern).toStringLiteral() },
        body = if (body == NoBodyPattern) NoBodyValue else resolver.generate(body)
    )
}
