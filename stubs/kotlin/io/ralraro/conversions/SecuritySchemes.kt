// Stand-in for the io.ralraro.conversions library (not available): the OpenAPI security schemes an operation declares.
package io.ralraro.conversions

/** A way of sending credentials; HttpRequestPattern adds the header or query parameter each one names. */
interface OpenAPISecurityScheme

class NoSecurityScheme : OpenAPISecurityScheme

class BearerSecurityScheme : OpenAPISecurityScheme

class BasicAuthSecurityScheme : OpenAPISecurityScheme

data class APIKeyInHeaderSecurityScheme(val name: String) : OpenAPISecurityScheme

data class APIKeyInQueryParamSecurityScheme(val name: String) : OpenAPISecurityScheme

/** Schemes that an operation requires together. */
data class CompositeSecurityScheme(val schemes: List<OpenAPISecurityScheme>) : OpenAPISecurityScheme
