// Stand-in for the io.ralraro.core library (not available): a consumed contract entry of a version 3 config source.
package io.ralraro.core.config.v3

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import com.fasterxml.jackson.databind.JsonNode

/**
 * Either a spec path ("api.yaml") or an object naming the base URL its specs are served on
 * ({"baseUrl": ..., "specs": [...]}).
 */
sealed class Consumes {
    data class StringValue(@get:JsonValue val value: String) : Consumes()

    sealed class ObjectValue : Consumes() {
        abstract val specs: List<String>

        data class FullUrl(val baseUrl: String, override val specs: List<String>) : ObjectValue()
    }

    companion object {
        @JvmStatic
        @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
        fun from(node: JsonNode): Consumes = when {
            node.isTextual -> StringValue(node.asText())
            else -> ObjectValue.FullUrl(node.path("baseUrl").asText(), node.path("specs").map { it.asText() })
        }
    }
}
