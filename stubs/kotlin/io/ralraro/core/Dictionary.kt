// Stand-in for the io.ralraro.core library (not available): named values that generation uses in place of made-up ones.
package io.ralraro.core

import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

data class Dictionary(val data: Map<String, Value> = emptyMap()) {
    /** The value at a dotted path such as "PARAMETERS.PATH.id", searching nested objects; null when absent. */
    fun lookup(path: String): Value? {
        if (path.isBlank()) return null
        data[path]?.let { return it }
        val segments = path.split(".").filter { it.isNotEmpty() }
        var current: Value = JSONObjectValue(data)
        for (segment in segments) {
            current = when (current) {
                is JSONObjectValue -> current.jsonObject[segment] ?: current.jsonObject["$segment?"]
                is JSONArrayValue -> segment.removePrefix("[").removeSuffix("]").toIntOrNull()?.let { current.list.getOrNull(it) }
                else -> null
            } ?: return null
        }
        return current
    }

    fun isEmpty(): Boolean = data.isEmpty()

    companion object {
        fun from(data: Map<String, Value>): Dictionary = Dictionary(data)
        fun empty(): Dictionary = Dictionary()
    }
}
