// Stand-in for the io.ralraro.core library (not available): the operations of an API spec as scenarios, and test outcomes.
package io.ralraro.core

import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.AnyValuePattern
import io.ralraro.core.pattern.BooleanPattern
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.DictionaryPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.JSONArrayPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.NumberPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.QueryParameterScalarPattern
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.pattern.isOptional
import io.ralraro.core.pattern.withoutOptionality
import io.ralraro.core.pattern.withoutPatternDelimiters
import io.ralraro.core.value.ScalarValue
import io.swagger.v3.oas.models.media.ArraySchema
import io.swagger.v3.oas.models.media.BooleanSchema
import io.swagger.v3.oas.models.media.ComposedSchema
import io.swagger.v3.oas.models.media.IntegerSchema
import io.swagger.v3.oas.models.media.MapSchema
import io.swagger.v3.oas.models.media.NumberSchema
import io.swagger.v3.oas.models.media.ObjectSchema
import io.swagger.v3.oas.models.media.Schema
import io.swagger.v3.oas.models.media.StringSchema

enum class TestResult { Success, Failed, Error, NotCovered }

data class OperationMetadata(val operationId: String? = null, val summary: String? = null, val tags: List<String> = emptyList())

/**
 * One response of one operation: the request it takes and the response it gives.
 */
data class Scenario(
    val name: String,
    val httpRequestPattern: HttpRequestPattern,
    val httpResponsePattern: HttpResponsePattern,
    val resolver: Resolver = Resolver(),
    val operationMetadata: OperationMetadata? = null
) {
    val method: String get() = httpRequestPattern.method.orEmpty()
    val path: String get() = httpRequestPattern.httpPathPattern?.path ?: "/"
    val status: Int get() = httpResponsePattern.status
    val requestContentType: String? get() = httpRequestPattern.headersPattern.contentType
    val apiDescription: String get() = "$method $path -> $status"

    fun isA2xxScenario(): Boolean = status in 200..299

    fun matches(httpRequest: HttpRequest, serverState: Map<String, Any?>, mismatchMessages: MismatchMessages = DefaultMismatchMessages): Result =
        httpRequestPattern.matches(httpRequest, resolver, mismatchMessages).breadCrumb(apiDescription)

    fun matches(httpResponse: HttpResponse, mismatchMessages: MismatchMessages = DefaultMismatchMessages): Result =
        httpResponsePattern.matches(httpResponse, resolver, mismatchMessages).breadCrumb(apiDescription)

    fun generateHttpRequest(): HttpRequest = httpRequestPattern.generate(resolver)

    fun generateHttpResponse(): HttpResponse = httpResponsePattern.generateResponse(resolver)
}

/**
 * The scenarios of one API spec; [path] is the spec file.
 */
data class Feature(val name: String, val scenarios: List<Scenario> = emptyList(), val path: String = "") {
    /**
     * The OpenAPI schema of a pattern; named patterns become references to
     * #/components/schemas/<name>.
     */
    fun toOpenApiSchema(pattern: Pattern): Schema<*> = when (pattern) {
        is DeferredPattern -> Schema<Any>().apply { `$ref` = "#/components/schemas/${withoutPatternDelimiters(pattern.pattern)}" }
        is StringPattern -> StringSchema().apply { this.pattern = pattern.regex; minLength = pattern.minLength; maxLength = pattern.maxLength }
        is NumberPattern -> (if (pattern.isDoubleFormat) NumberSchema() else IntegerSchema()).apply { minimum = pattern.minimum; maximum = pattern.maximum }
        is BooleanPattern -> BooleanSchema()
        is NullPattern -> Schema<Any>().apply { nullable = true }
        is ExactValuePattern -> exactSchema(listOf(pattern))
        is JSONObjectPattern -> ObjectSchema().apply {
            properties = pattern.pattern.entries.associate { (key, value) -> withoutOptionality(key) to toOpenApiSchema(value) }
            required = pattern.pattern.keys.filterNot(::isOptional).ifEmpty { null }
        }
        is DictionaryPattern -> MapSchema().apply { additionalProperties = toOpenApiSchema(pattern.valuePattern) }
        is ListPattern -> ArraySchema().apply { items = toOpenApiSchema(pattern.pattern) }
        is JSONArrayPattern -> ArraySchema().apply { items = pattern.pattern.firstOrNull()?.let(::toOpenApiSchema) ?: Schema<Any>() }
        is QueryParameterScalarPattern -> toOpenApiSchema(pattern.pattern)
        is AnyPattern -> anySchema(pattern)
        is AnyValuePattern -> Schema<Any>()
        else -> Schema<Any>()
    }

    /** A nullable type, an enum of exact values, or oneOf the options. */
    private fun anySchema(pattern: AnyPattern): Schema<*> {
        val options = pattern.pattern.filterNot { it is NullPattern }
        val nullable = options.size < pattern.pattern.size
        val schema = when {
            options.isNotEmpty() && options.all { it is ExactValuePattern } -> exactSchema(options.map { it as ExactValuePattern })
            options.size == 1 -> toOpenApiSchema(options.single())
            else -> ComposedSchema().apply { oneOf = options.map(::toOpenApiSchema) }
        }
        return schema.apply { if (nullable) this.nullable = true }
    }

    @Suppress("UNCHECKED_CAST")
    private fun exactSchema(values: List<ExactValuePattern>): Schema<*> {
        val natives = values.map { (it.pattern as? ScalarValue)?.nativeValue ?: it.pattern.toStringLiteral() }
        val schema: Schema<Any> = when (natives.first()) {
            is Boolean -> BooleanSchema() as Schema<Any>
            is Number -> NumberSchema() as Schema<Any>
            else -> StringSchema() as Schema<Any>
        }
        return schema.apply { enum = natives }
    }
}
