/*
 * Removes the node at a key path from a JSON value and returns a rebuilt copy of the tree.
 * updatePath parses the path into one iterator held by the cursor, and that same cursor is shared
 * down the whole descent, with every object or array level consuming one segment before it
 * recurses. When the segments run out, updateValue yields null, the parent drops that key or
 * index, and each ancestor copies itself with the changed child. Missing keys, out-of-range
 * indexes, segments of the wrong kind and extra segments at a scalar all raise errors.
 */
package io.ralraro.arazzo.internal.walk

import io.ralraro.arazzo.internal.keypath.KeyPath
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

class PathUpdater(
    override val transformer: Transformer<Value?, Iterator<KeyPath>> = ValueDispatcher<Value?, Iterator<KeyPath>>(),
    override val cursor: Cursor<Iterator<KeyPath>> = Cursor(emptyList<KeyPath>().iterator())
) : BodyResolver<Value?, Iterator<KeyPath>> {
    /**
     * With segments [name a, index 1] on {"a":[x,y,z]}, the result is {"a":[x,z]}; an empty path
     * returns null for the whole value.
     */
    fun updatePath(value: Value, path: String): Value? {
        val pathIterator = KeyPath.parse(path).iterator()
        return updateValue(value, Cursor(pathIterator))
    }

    override fun resolve(value: Value, cursor: Cursor<Iterator<KeyPath>>): Value? {
        return updateValue(value, cursor)
    }

    // Returns null once the path is exhausted, which makes the parent drop this entry
    fun updateValue(value: Value, cursor: Cursor<Iterator<KeyPath>>): Value? {
        val pathIterator = cursor.value
        if (!pathIterator.hasNext()) return null
        return super.resolve(value, cursor)
    }

    fun updateScalar(value: ScalarValue, cursor: Cursor<Iterator<KeyPath>>): ScalarValue? {
        val pathIterator = cursor.value
        if (pathIterator.hasNext())  error("Unexpected path segment at scalar: '${pathIterator.next()}'")
        return null
    }

    fun updateObject(value: JSONObjectValue, cursor: Cursor<Iterator<KeyPath>>): JSONObjectValue {
        val pathIterator = cursor.value
        val pathSegment = PathReader.nextSegment<KeyPath.NamedSegment>(pathIterator)
        val key = pathSegment.key
        val existingValue = value.jsonObject[key] ?: error("Key not found: $key")
        val updatedValue = updateValue(existingValue, cursor)
        // A null child means the path ended at this key, so the key is removed rather than set.
        val updatedObject = if (updatedValue != null) value.jsonObject + (key to updatedValue) else value.jsonObject - key
        return value.copy(jsonObject = updatedObject)
    }

    fun updateArray(value: JSONArrayValue, cursor: Cursor<Iterator<KeyPath>>): JSONArrayValue {
        val pathIterator = cursor.value
        val pathSegment = PathReader.nextSegment<KeyPath.IndexSegment>(pathIterator)
        val index = pathSegment.index
        if (index !in value.list.indices) error("Index out of bounds: $index")
        val updated = updateValue(value.list[index], cursor)
        // A null child removes the element and shifts the later ones down by one; otherwise the
        // element is replaced at the same index.
        val updatedList = if (updated != null) ValueWriter.replaceAt(value.list, index, updated) else value.list.without(index)
        return value.copy(list = updatedList)
    }

    fun updateGeneric(value: Value, cursor: Cursor<Iterator<KeyPath>>): Value? {
        error("Unexpected generic value: $value, can't process")
    }

    override fun apply(value: ScalarValue, cursor: Cursor<Iterator<KeyPath>>): Value? {
        return updateScalar(value, cursor)
    }

    override fun apply(value: JSONObjectValue, cursor: Cursor<Iterator<KeyPath>>): Value? {
        return updateObject(value, cursor)
    }

    override fun apply(value: JSONArrayValue, cursor: Cursor<Iterator<KeyPath>>): Value? {
        return updateArray(value, cursor)
    }

    override fun apply(value: Value, cursor: Cursor<Iterator<KeyPath>>): Value? {
        return updateGeneric(value, cursor)
    }

    companion object {
        /**
         * Works on a mutable copy, so the source list is left as it was.
         */
        private fun <T> List<T>.without(index: Int): List<T> {
            val list = toMutableList()
            list.removeAt(index)
            return list
        }
    }
}
