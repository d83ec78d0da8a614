// Stand-in for the io.ralraro.conversions library (not available): the OpenAPI security schemes an operation declares.
package io.ralraro.conversions

import io.ralraro.core.HttpRequest

interface OpenAPISecurityScheme {
    /** Adds the credential [value] where this scheme expects it. */
    fun addTo(request: HttpRequest, value: String): HttpRequest
}

object NoSecurityScheme : OpenAPISecurityScheme {
    override fun addTo(request: HttpRequest, value: String): HttpRequest = request
}

class BearerSecurityScheme : OpenAPISecurityScheme {
    override fun addTo(request: HttpRequest, value: String): HttpRequest =
        request.copy(headers = request.headers + ("Authorization" to "Bearer $value"))
}

class BasicAuthSecurityScheme : OpenAPISecurityScheme {
    override fun addTo(request: HttpRequest, value: String): HttpRequest =
        request.copy(headers = request.headers + ("Authorization" to "Basic $value"))
}

data class APIKeyInHeaderSecurityScheme(val name: String) : OpenAPISecurityScheme {
    override fun addTo(request: HttpRequest, value: String): HttpRequest =
        request.copy(headers = request.headers + (name to value))
}

data class APIKeyInQueryParamSecurityScheme(val name: String) : OpenAPISecurityScheme {
    override fun addTo(request: HttpRequest, value: String): HttpRequest =
        request.copy(queryParams = request.queryParams + (name to value))
}

/** Schemes that an operation requires together; each one adds its own part. */
data class CompositeSecurityScheme(val schemes: List<OpenAPISecurityScheme>) : OpenAPISecurityScheme {
    override fun addTo(request: HttpRequest, value: String): HttpRequest =
        schemes.fold(request) { acc, scheme -> scheme.addTo(acc, value) }
}
