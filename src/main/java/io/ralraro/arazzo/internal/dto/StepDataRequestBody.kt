/*
 * A step's request body: its content type and its payload as plain JSON data.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonProperty

data class StepDataRequestBody(
    @field:JsonProperty("contentType") val contentType: String? = null,
    @field:JsonProperty("payload") val payload: Any,
)
