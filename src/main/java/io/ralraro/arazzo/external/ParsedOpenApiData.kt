/*
 * The OpenAPI data of one operation as getOpenApiData hands it back: the path item that holds the
 * operation and the request media type, if the step sends a body.
 */
package io.ralraro.arazzo.external

import io.swagger.v3.oas.models.PathItem

data class ParsedOpenApiData(
    val pathItem: PathItem?,
    val mediaTypeString: String?
)
