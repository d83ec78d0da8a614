/*
 * Holds a graph of nodes and edges and converts it to and from JSON. serialize and fromString
 * share one Jackson mapper, so output written by serialize reads back with the same settings.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.arazzo.internal.cli.SchemaMixin
import io.swagger.v3.oas.models.media.Schema

data class ArazzoDefinition(
    @field:JsonProperty("nodes") val nodes: List<NodeBase>,
    @field:JsonProperty("edges") val edges: List<Edge>
) {
    fun serialize(): String {
        return mapper.writeValueAsString(this)
    }

    companion object {
        /**
         * Malformed JSON, or a missing nodes or edges field, makes Jackson throw instead of
         * returning a partial definition.
         */
        fun fromString(value: String): ArazzoDefinition {
            return mapper.readValue(value, ArazzoDefinition::class.java)
        }

        /**
         * Reading ignores unknown properties, writing drops null fields, and Schema takes its
         * Jackson annotations from SchemaMixin.
         */
        private val mapper: ObjectMapper = jacksonObjectMapper()
            .registerKotlinModule()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .addMixIn(Schema::class.java, SchemaMixin::class.java)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
    }
}
