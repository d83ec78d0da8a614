// Stand-in for the io.ralraro.core library (not available): replaces "$(name)" placeholders in values from a map of named values.
package io.ralraro.core

import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

data class Substitution(val variables: Map<String, Value> = emptyMap()) {
    fun substitute(value: Value): Value = when (value) {
        is StringValue -> placeholder.matchEntire(value.string)?.let { variables[it.groupValues[1]] } ?: value
        is JSONObjectValue -> JSONObjectValue(value.jsonObject.mapValues { substitute(it.value) })
        is JSONArrayValue -> JSONArrayValue(value.list.map { substitute(it) })
        else -> value
    }

    private companion object {
        val placeholder = Regex("""^\$\((.+)\)$""")
    }
}
