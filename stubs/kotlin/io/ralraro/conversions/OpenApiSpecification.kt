// Stand-in for the io.ralraro.conversions library (not available): OpenAPI 3 sources read with swagger-parser and turned into patterns and scenarios.
package io.ralraro.conversions

import io.ralraro.core.Feature
import io.ralraro.core.HttpHeadersPattern
import io.ralraro.core.HttpQueryParamPattern
import io.ralraro.core.HttpRequestPattern
import io.ralraro.core.HttpResponsePattern
import io.ralraro.core.NoBodyPattern
import io.ralraro.core.OperationMetadata
import io.ralraro.core.Resolver
import io.ralraro.core.Scenario
import io.ralraro.core.buildHttpPathPattern
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.AnyValuePattern
import io.ralraro.core.pattern.BooleanPattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.DictionaryPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.NumberPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.QueryParameterArrayPattern
import io.ralraro.core.pattern.QueryParameterScalarPattern
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.pattern.withPatternDelimiters
import io.ralraro.core.value.toValue
import io.swagger.v3.core.util.Json
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.Operation
import io.swagger.v3.oas.models.media.Content
import io.swagger.v3.oas.models.media.Schema
import io.swagger.v3.oas.models.parameters.Parameter
import io.swagger.v3.oas.models.security.SecurityRequirement
import io.swagger.v3.oas.models.security.SecurityScheme
import io.swagger.v3.oas.models.servers.Server
import io.swagger.v3.parser.OpenAPIV3Parser
import io.swagger.v3.parser.core.models.ParseOptions

/** Turns a typed path such as "/pets/(petId:number)" into the OpenAPI form "/pets/{petId}"; OpenAPI-style paths pass unchanged. */
fun convertPathParameterStyle(path: String): String = path.replace(Regex("""\(([^:()]+):[^)]*\)"""), "{$1}")

class OpenApiSpecification(val openApiFilePath: String, val openApi: OpenAPI) {
    companion object {
        fun fromFile(openApiFilePath: String): OpenApiSpecification {
            val result = OpenAPIV3Parser().readLocation(openApiFilePath, null, ParseOptions().apply { isResolve = true })
            val openApi = result?.openAPI
                ?: throw ContractException("Could not parse OpenAPI file $openApiFilePath: ${result?.messages.orEmpty().joinToString("; ")}", openApiFilePath)
            return OpenApiSpecification(openApiFilePath, openApi)
        }
    }

    // swagger-parser puts in a "/" server when the file declares none; that one is not a real server.
    val servers: List<Server> get() = openApi.servers.orEmpty().filterNot { it.url == "/" && it.description == null }

    private val componentSchemas: Map<String, Schema<*>> get() = openApi.components?.schemas.orEmpty()

    /** Every component schema, keyed by its delimited name. */
    private val componentPatterns: Map<String, Pattern> by lazy {
        componentSchemas.entries.associate { (name, schema) -> withPatternDelimiters(name) to toPattern(schema, withPatternDelimiters(name)) }
    }

    /** Patterns of the component schemas that no operation refers to. */
    fun parseUnreferencedSchemas(): Map<String, Pattern> {
        val pathsText = openApi.paths?.let { Json.mapper().writeValueAsString(it) }.orEmpty()
        return componentPatterns.filterKeys { name ->
            !pathsText.contains("\"#/components/schemas/${name.removeSurrounding("(", ")")}\"")
        }
    }

    fun toFeature(): Feature {
        val resolver = Resolver(newPatterns = componentPatterns)
        val scenarios = openApi.paths.orEmpty().flatMap { (path, pathItem) ->
            pathItem.readOperationsMap().flatMap { (method, operation) ->
                val parameters = (pathItem.parameters.orEmpty() + operation.parameters.orEmpty()).map(::resolveParameter)
                toScenarios(path, method.name, operation, parameters, resolver)
            }
        }
        return Feature(name = openApi.info?.title ?: openApiFilePath, scenarios = scenarios, path = openApiFilePath)
    }

    private fun toScenarios(path: String, method: String, operation: Operation, parameters: List<Parameter>, resolver: Resolver): List<Scenario> {
        val pathParams = parameters.filter { it.`in` == "path" }.associate { it.name to toPattern(it.schema) }
        val queryPatterns = parameters.filter { it.`in` == "query" }.associate { param ->
            val schema = resolveSchema(param.schema)
            val pattern = if (schema?.type == "array") QueryParameterArrayPattern(listOf(toPattern(schema.items)), param.name)
            else QueryParameterScalarPattern(toPattern(param.schema))
            optionalKey(param.name, param.required == true) to pattern
        }
        val headerPatterns = parameters.filter { it.`in` == "header" }.associate { optionalKey(it.name, it.required == true) to toPattern(it.schema) }
        val securitySchemes = securitySchemesFor(operation.security ?: openApi.security)

        // One request per media type (or a bodiless one), crossed with each numbered response and its media types.
        val requestBodies: List<Pair<String?, Pattern>> = resolveRequestBodyContent(operation)?.entries?.map { (type, media) ->
            type to (media.schema?.let { toPattern(it) } ?: AnyValuePattern)
        } ?: listOf(null to NoBodyPattern)
        val responses = operation.responses.orEmpty().mapNotNull { (status, response) ->
            status.toIntOrNull()?.let { it to resolveResponse(response) }
        }

        return requestBodies.flatMap { (requestContentType, requestBody) ->
            val requestPattern = HttpRequestPattern(
                httpPathPattern = buildHttpPathPattern(path, pathParams),
                method = method.uppercase(),
                httpQueryParamPattern = HttpQueryParamPattern(queryPatterns),
                headersPattern = HttpHeadersPattern(headerPatterns, contentType = requestContentType),
                body = requestBody,
                securitySchemes = securitySchemes
            )
            responses.flatMap { (status, response) ->
                val responseHeaders = response.headers.orEmpty().entries.associate { (name, header) ->
                    optionalKey(name, header.required == true) to toPattern(header.schema)
                }
                val bodies: List<Pair<String?, Pattern>> = response.content?.entries?.map { (type, media) ->
                    type to (media.schema?.let { toPattern(it) } ?: AnyValuePattern)
                } ?: listOf(null to NoBodyPattern)
                bodies.map { (responseContentType, responseBody) ->
                    Scenario(
                        name = "${operation.summary ?: operation.operationId ?: "$method $path"}. Response: ${response.description.orEmpty()}",
                        httpRequestPattern = requestPattern,
                        httpResponsePattern = HttpResponsePattern(
                            headersPattern = HttpHeadersPattern(responseHeaders, contentType = responseContentType),
                            status = status,
                            body = responseBody
                        ),
                        resolver = resolver,
                        operationMetadata = OperationMetadata(operationId = operation.operationId, summary = operation.summary, tags = operation.tags.orEmpty())
                    )
                }
            }
        }
    }

    private fun securitySchemesFor(requirements: List<SecurityRequirement>?): List<OpenAPISecurityScheme> {
        val declared = openApi.components?.securitySchemes.orEmpty()
        val schemes = requirements.orEmpty().map { requirement ->
            val parts = requirement.keys.mapNotNull { declared[it]?.let(::toSecurityScheme) }
            parts.singleOrNull() ?: if (parts.isEmpty()) NoSecurityScheme() else CompositeSecurityScheme(parts)
        }
        return schemes.ifEmpty { listOf(NoSecurityScheme()) }
    }

    private fun toSecurityScheme(scheme: SecurityScheme): OpenAPISecurityScheme? = when {
        scheme.type == SecurityScheme.Type.HTTP && scheme.scheme.equals("bearer", ignoreCase = true) -> BearerSecurityScheme()
        scheme.type == SecurityScheme.Type.HTTP && scheme.scheme.equals("basic", ignoreCase = true) -> BasicAuthSecurityScheme()
        scheme.type == SecurityScheme.Type.OAUTH2 || scheme.type == SecurityScheme.Type.OPENIDCONNECT -> BearerSecurityScheme()
        scheme.type == SecurityScheme.Type.APIKEY && scheme.`in` == SecurityScheme.In.HEADER -> APIKeyInHeaderSecurityScheme(scheme.name)
        scheme.type == SecurityScheme.Type.APIKEY && scheme.`in` == SecurityScheme.In.QUERY -> APIKeyInQueryParamSecurityScheme(scheme.name)
        else -> null
    }

    private fun optionalKey(name: String, required: Boolean) = if (required) name else "$name?"

    private fun refName(ref: String) = ref.substringAfterLast("/")

    private fun resolveParameter(parameter: Parameter): Parameter =
        parameter.`$ref`?.let { openApi.components?.parameters?.get(refName(it)) } ?: parameter

    private fun resolveRequestBodyContent(operation: Operation): Content? {
        val body = operation.requestBody ?: return null
        return (body.`$ref`?.let { openApi.components?.requestBodies?.get(refName(it)) } ?: body).content
    }

    private fun resolveResponse(response: io.swagger.v3.oas.models.responses.ApiResponse) =
        response.`$ref`?.let { openApi.components?.responses?.get(refName(it)) } ?: response

    private fun resolveSchema(schema: Schema<*>?): Schema<*>? =
        schema?.`$ref`?.let { componentSchemas[refName(it)] } ?: schema

    private fun typeOf(schema: Schema<*>): String? = schema.type ?: schema.types?.firstOrNull { it != "null" }

    /** Converts a schema; a `$ref` stays a deferred alias that the resolver looks up by name. */
    private fun toPattern(schema: Schema<*>?, typeAlias: String? = null): Pattern {
        if (schema == null) return AnyValuePattern
        schema.`$ref`?.let { return DeferredPattern(withPatternDelimiters(refName(it))) }

        val pattern: Pattern = when {
            !schema.oneOf.isNullOrEmpty() -> AnyPattern(schema.oneOf.map { toPattern(it) }, typeAlias = typeAlias, extensions = emptyMap())
            !schema.anyOf.isNullOrEmpty() -> AnyPattern(schema.anyOf.map { toPattern(it) }, typeAlias = typeAlias, extensions = emptyMap())
            !schema.allOf.isNullOrEmpty() -> JSONObjectPattern(
                schema.allOf.fold(objectProperties(schema)) { acc, part -> acc + objectProperties(resolveSchema(part)!!) }, typeAlias
            )
            !schema.enum.isNullOrEmpty() -> AnyPattern(
                schema.enum.map { ExactValuePattern(Json.mapper().valueToTree<com.fasterxml.jackson.databind.JsonNode>(it).toValue()) },
                typeAlias = typeAlias, extensions = emptyMap()
            )
            else -> when (typeOf(schema)) {
                "string" -> StringPattern(regex = schema.pattern, minLength = schema.minLength, maxLength = schema.maxLength, typeAlias = typeAlias)
                "integer" -> NumberPattern(isDoubleFormat = false, minimum = schema.minimum, maximum = schema.maximum, typeAlias = typeAlias)
                "number" -> NumberPattern(isDoubleFormat = true, minimum = schema.minimum, maximum = schema.maximum, typeAlias = typeAlias)
                "boolean" -> BooleanPattern(typeAlias = typeAlias)
                "array" -> ListPattern(toPattern(schema.items), typeAlias)
                "object", null -> when {
                    schema.properties != null -> JSONObjectPattern(objectProperties(schema), typeAlias)
                    schema.additionalProperties is Schema<*> -> DictionaryPattern(StringPattern(), toPattern(schema.additionalProperties as Schema<*>), typeAlias)
                    typeOf(schema) == "object" -> JSONObjectPattern(emptyMap(), typeAlias)
                    else -> AnyValuePattern
                }
                else -> AnyValuePattern
            }
        }
        val nullable = schema.nullable == true || schema.types?.contains("null") == true
        return if (nullable) AnyPattern(listOf(NullPattern, pattern), typeAlias = typeAlias, extensions = emptyMap()) else pattern
    }

    /** Object keys, with "?" after every key the schema does not require. */
    private fun objectProperties(schema: Schema<*>): Map<String, Pattern> {
        val required = schema.required.orEmpty().toSet()
        return schema.properties.orEmpty().entries.associate { (name, property) -> optionalKey(name, name in required) to toPattern(property) }
    }
}
