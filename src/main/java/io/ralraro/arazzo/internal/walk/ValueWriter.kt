/*
 * Writes a value at a key path inside a JSON value and returns a rebuilt copy of the tree. Each
 * object or array level takes one segment; a missing key, or an index one past the end, gets an
 * empty object or array as the next segment requires, so writing "a.b[0]" into {} gives
 * {"a":{"b":[value]}}. When the segments run out, the value replaces whatever was there; an empty
 * path replaces the whole tree.
 */
package io.ralraro.arazzo.internal.walk

import io.ralraro.arazzo.internal.keypath.KeyPath
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

class ValueWriter(
    override val transformer: Transformer<Value, Write> = ValueDispatcher(),
) : BodyResolver<Value, ValueWriter.Write> {
    /** The segments still to follow and the value to set at their end. */
    data class Write(val segments: List<KeyPath>, val value: Value)

    override val cursor: Cursor<Write> = Cursor(Write(emptyList(), JSONObjectValue(emptyMap())))

    fun write(target: Value, path: String, value: Value): Value {
        if (path.isBlank()) return value
        return writeValue(target, Cursor(Write(KeyPath.parse(path), value)))
    }

    private fun writeValue(target: Value?, cursor: Cursor<Write>): Value {
        val (segments, value) = cursor.value
        if (segments.isEmpty()) return value
        return resolve(target ?: emptyContainer(segments.first()), cursor)
    }

    override fun apply(value: JSONObjectValue, cursor: Cursor<Write>): Value {
        val segment = PathReader.nextSegment<KeyPath.NamedSegment>(cursor.value.segments.iterator())
        val updated = writeValue(value.jsonObject[segment.key], rest(cursor))
        return value.copy(jsonObject = value.jsonObject + (segment.key to updated))
    }

    override fun apply(value: JSONArrayValue, cursor: Cursor<Write>): Value {
        val segment = PathReader.nextSegment<KeyPath.IndexSegment>(cursor.value.segments.iterator())
        val index = segment.index
        if (index !in 0..value.list.size) error("Index out of bounds: $index")
        val updated = writeValue(value.list.getOrNull(index), rest(cursor))
        val list = if (index == value.list.size) value.list + updated else replaceAt(value.list, index, updated)
        return value.copy(list = list)
    }

    override fun apply(value: ScalarValue, cursor: Cursor<Write>): Value =
        error("Unexpected path segment at scalar: '${cursor.value.segments.first()}'")

    override fun apply(value: Value, cursor: Cursor<Write>): Value =
        error("Unexpected generic value: $value, can't process")

    private fun rest(cursor: Cursor<Write>): Cursor<Write> = Cursor(cursor.value.copy(segments = cursor.value.segments.drop(1)))

    private fun emptyContainer(segment: KeyPath): Value = when (segment) {
        is KeyPath.NamedSegment -> JSONObjectValue(emptyMap())
        is KeyPath.IndexSegment -> JSONArrayValue(emptyList())
    }

    companion object {
        /** Returns a copy of the list with the item at index replaced. */
        fun <T> replaceAt(list: List<T>, index: Int, item: T): List<T> = list.toMutableList().also { it[index] = item }
    }
}
