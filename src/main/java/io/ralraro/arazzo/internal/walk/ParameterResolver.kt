/*
 * Replaces runtime expressions in a request body or parameter values with the values they name.
 * A string such as "$inputs.email" or "{$inputs.email}" is looked up as "inputs.email"; other
 * strings, scalars and the shape of objects and arrays are kept.
 */
package io.ralraro.arazzo.internal.walk

import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

class ParameterResolver(
    private val lookup: (String) -> Value,
) : BodyResolver<Value, List<String>> {
    override val transformer: Transformer<Value, List<String>> = ValueDispatcher()
    override val cursor: Cursor<List<String>> = Cursor(emptyList())

    /** The starting cursor of a walk, at the root of the value. */
    val rootCursor: Cursor<List<String>> get() = cursor

    fun resolveValue(value: JSONObjectValue, cursor: Cursor<List<String>>): JSONObjectValue =
        JSONObjectValue(value.jsonObject.mapValues { (key, item) -> resolve(item, PathCursors.append(cursor, key)) })

    override fun apply(value: ScalarValue, cursor: Cursor<List<String>>): Value {
        if (value !is StringValue) return value
        val expression = value.string.removeSurrounding("{", "}")
        return if (expression.startsWith("\$")) lookup(expression.removePrefix("\$")) else value
    }

    override fun apply(value: JSONObjectValue, cursor: Cursor<List<String>>): Value = resolveValue(value, cursor)

    override fun apply(value: JSONArrayValue, cursor: Cursor<List<String>>): Value =
        JSONArrayValue(value.list.mapIndexed { index, item -> resolve(item, PathCursors.append(cursor, "[$index]")) })

    override fun apply(value: Value, cursor: Cursor<List<String>>): Value = value
}
