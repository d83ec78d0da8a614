// Stand-in for the io.ralraro.test library (not available): flattens a value into facts keyed by its path.
package io.ralraro.test

import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

object ExampleProcessor {
    /**
     * Every node gets a fact, the whole value under the prefix itself: for prefix "response.body"
     * and {"id": 1, "tags": ["a"]} the facts are response.body, response.body.id,
     * response.body.tags and response.body.tags[0].
     */
    fun toFactStore(value: Value, prefix: String): Map<String, Value> {
        val children = when (value) {
            is JSONObjectValue -> value.jsonObject.entries.flatMap { (key, child) ->
                toFactStore(child, if (prefix.isEmpty()) key else "$prefix.$key").entries
            }
            is JSONArrayValue -> value.list.withIndex().flatMap { (index, child) ->
                toFactStore(child, "$prefix[$index]").entries
            }
            else -> emptyList()
        }
        return mapOf(prefix to value) + children.associate { it.key to it.value }
    }
}
