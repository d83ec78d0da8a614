/*
 * Rebuilds a JSON value tree while tracking the path to each node as a list of segments. Objects
 * and arrays are copied, and each child is passed back through resolve under a cursor extended by
 * its key or by "[index]". Scalars and other values come back unchanged, and an empty array is
 * swapped for whatever defaultProvider returns for the joined path.
 */
package io.ralraro.arazzo.internal.walk

import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

class ValueMapper(
    override val transformer: Transformer<Value, List<String>> = ValueDispatcher(),
    override val cursor: Cursor<List<String>> = Cursor(emptyList()),
    private val defaultProvider: (String) -> Value
) : BodyResolver<Value, List<String>> {
    override fun apply(value: ScalarValue, cursor: Cursor<List<String>>): Value {
        return mapScalar(value, cursor)
    }

    override fun apply(value: JSONObjectValue, cursor: Cursor<List<String>>): Value {
        return mapObject(value, cursor)
    }

    override fun apply(value: JSONArrayValue, cursor: Cursor<List<String>>): Value {
        return mapArray(value, cursor)
    }

    override fun apply(value: Value, cursor: Cursor<List<String>>): Value {
        return mapValue(value, cursor)
    }

    fun mapScalar(value: ScalarValue, cursor: Cursor<List<String>>): Value {
        return value
    }

    fun mapObject(value: JSONObjectValue, cursor: Cursor<List<String>>): Value {
        // Every key and its order are kept and only the values are resolved; for an object at path
        // ["user"], the value under "id" is resolved with the cursor appended with "id".
        val resolvedObject = value.jsonObject.mapValues { (key, innerValue) ->
            resolve(innerValue, PathCursors.append(cursor, key))
        }
        return JSONObjectValue(resolvedObject)
    }

    // Empty arrays are replaced by whatever the provider supplies for the current path
    fun mapArray(value: JSONArrayValue, cursor: Cursor<List<String>>): Value {
        if (value.list.isEmpty()) return defaultProvider(PathCursors.joinPath(cursor))
        // Each element gets the segment "[index]", so the third element sees "[2]", and a
        // non-empty array keeps its length.
        val resolvedArray = value.list.mapIndexed { index, item -> resolve(item, PathCursors.append(cursor, "[$index]")) }
        return JSONArrayValue(resolvedArray)
    }

    fun mapValue(value: Value, cursor: Cursor<List<String>>): Value {
        return value
    }
}
