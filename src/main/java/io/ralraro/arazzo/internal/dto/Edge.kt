/*
 * Links two nodes by id. label names the branch (onSuccess, onFailure, True, False), and the
 * handles, when set, name the connection points on either node.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonProperty

data class Edge(
    @field:JsonProperty("id") val id: String,
    @field:JsonProperty("source") val source: String,
    @field:JsonProperty("target") val target: String,
    @field:JsonProperty("label") val label: String? = null,
    @field:JsonProperty("sourceHandle") val sourceHandle: String? = null,
    @field:JsonProperty("targetHandle") val targetHandle: String? = null,
)
