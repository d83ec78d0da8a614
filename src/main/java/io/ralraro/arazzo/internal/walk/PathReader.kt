/*
 * Looks up the value at a key path inside a JSON value without changing it. readPath parses the
 * path into an iterator kept in the cursor. Each object or array level takes its next segment,
 * follows that key or index, and recurses with the same cursor; when the segments run out, it
 * returns the current node. Missing keys, out-of-range indexes, a segment of the wrong kind, or
 * segments left over at a scalar raise errors.
 */
package io.ralraro.arazzo.internal.walk

import io.ralraro.arazzo.internal.keypath.KeyPath
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

class PathReader(
    override val transformer: Transformer<Value, Iterator<KeyPath>> = ValueDispatcher<Value, Iterator<KeyPath>>(),
) : BodyResolver<Value, Iterator<KeyPath>> {
    override val cursor: Cursor<Iterator<KeyPath>> = Cursor(emptyList<KeyPath>().iterator())

    /**
     * With segments [name a, index 1] on {"a":[x,y,z]}, the result is y; an empty path returns the
     * input itself.
     */
    fun readPath(value: Value, path: String): Value {
        val pathIterator = KeyPath.parse(path).iterator()
        return readValue(value, Cursor(pathIterator))
    }

    override fun resolve(value: Value, cursor: Cursor<Iterator<KeyPath>>): Value {
        return readValue(value, cursor)
    }

    fun readValue(value: Value, cursor: Cursor<Iterator<KeyPath>>): Value {
        val pathIterator = cursor.value
        if (!pathIterator.hasNext()) return value
        return super.resolve(value, cursor)
    }

    fun readScalar(value: ScalarValue, cursor: Cursor<Iterator<KeyPath>>): Value {
        val pathIterator = cursor.value
        if (pathIterator.hasNext())  error("Unexpected path segment at scalar: '${pathIterator.next()}'")
        return value
    }

    fun readObject(value: JSONObjectValue, cursor: Cursor<Iterator<KeyPath>>): Value {
        val pathIterator = cursor.value
        val pathSegment = nextSegment<KeyPath.NamedSegment>(pathIterator)
        val key = pathSegment.key
        val existingValue = value.jsonObject[key] ?: error("Key not found: $key")
        return readValue(existingValue, cursor)
    }

    fun readArray(value: JSONArrayValue, cursor: Cursor<Iterator<KeyPath>>): Value {
        val pathIterator = cursor.value
        val pathSegment = nextSegment<KeyPath.IndexSegment>(pathIterator)
        val index = pathSegment.index
        // getOrNull covers both negative and too-large indexes, so index 3 on a three-element list
        // fails here.
        val item = value.list.getOrNull(index) ?: error("Index out of bounds: $index")
        return readValue(item, cursor)
    }

    fun readGeneric(value: Value, cursor: Cursor<Iterator<KeyPath>>): Value {
        error("Unexpected generic value: $value, can't process")
    }

    override fun apply(value: ScalarValue, cursor: Cursor<Iterator<KeyPath>>): Value {
        return readScalar(value, cursor)
    }

    override fun apply(value: JSONObjectValue, cursor: Cursor<Iterator<KeyPath>>): Value {
        return readObject(value, cursor)
    }

    override fun apply(value: JSONArrayValue, cursor: Cursor<Iterator<KeyPath>>): Value {
        return readArray(value, cursor)
    }

    override fun apply(value: Value, cursor: Cursor<Iterator<KeyPath>>): Value {
        return readGeneric(value, cursor)
    }

    companion object {
        /**
         * Consumes one segment and checks it against the expected kind through the reified type,
         * so a named segment reaching an array, or an index reaching an object, fails. PathUpdater
         * uses this check as well.
         */
        inline fun <reified T: KeyPath> nextSegment(pathIterator: Iterator<KeyPath>): T {
            if (!pathIterator.hasNext()) error("Unexpected end of path")
            return when (val pathSegment = pathIterator.next()) {
                is T -> pathSegment
                else -> error("Unexpected path segment at: '${pathIterator}', expected: ${T::class.simpleName} got ${pathSegment::class.simpleName}")
            }
        }
    }
}
