/*
 * Describes the OpenAPI source a step calls: the source name, the base URL requests go to, the
 * source description URL of its OpenAPI file, and the operation id and request media type of the
 * matched operation.
 */
package io.ralraro.arazzo.internal.model

import com.fasterxml.jackson.annotation.JsonProperty

data class ApiInformation(
    @field:JsonProperty("sourceName") val sourceName: String,
    @field:JsonProperty("baseUrl") val baseUrl: String,
    @field:JsonProperty("sourceDescriptionUrl") val sourceDescriptionUrl: String,
    @field:JsonProperty("operationId") val operationId: String? = null,
    @field:JsonProperty("mediaType") val mediaType: String? = null,
) {
    companion object {
        fun empty(): ApiInformation = ApiInformation("", "", "")
    }
}
