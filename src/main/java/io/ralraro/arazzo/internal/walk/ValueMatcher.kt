/*
 * Turns a JSON value into plain Kotlin values so that filters can read it as a map: objects
 * become maps, arrays lists, and in PRIMITIVE mode scalars their native values.
 */
package io.ralraro.arazzo.internal.walk

import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

enum class ValueMode {
    PRIMITIVE
}

class ValueMatcher(
    override val transformer: Transformer<Any?, List<String>> = ValueDispatcher(),
    override val cursor: Cursor<List<String>> = Cursor(emptyList()),
    private val mode: ValueMode = ValueMode.PRIMITIVE,
) : BodyResolver<Any?, List<String>> {
    override fun apply(value: ScalarValue, cursor: Cursor<List<String>>): Any? = when (mode) {
        ValueMode.PRIMITIVE -> value.nativeValue
    }

    override fun apply(value: JSONObjectValue, cursor: Cursor<List<String>>): Any? =
        value.jsonObject.mapValues { (key, item) -> resolve(item, PathCursors.append(cursor, key)) }

    override fun apply(value: JSONArrayValue, cursor: Cursor<List<String>>): Any? =
        value.list.mapIndexed { index, item -> resolve(item, PathCursors.append(cursor, "[$index]")) }

    override fun apply(value: Value, cursor: Cursor<List<String>>): Any? = value.toStringLiteral()
}
