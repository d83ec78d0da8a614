/*
 * A walk over a JSON value. resolve hands the value to the transformer, which calls the apply
 * overload for its runtime type; the cursor carries the walk's state (a path so far, or the
 * segments still to follow) from level to level.
 */
package io.ralraro.arazzo.internal.walk

import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

data class Cursor<U>(val value: U)

interface Transformer<T, U> {
    fun transform(resolver: BodyResolver<T, U>, value: Value, cursor: Cursor<U>): T
}

interface BodyResolver<T, U> {
    val transformer: Transformer<T, U>
    val cursor: Cursor<U>

    fun resolve(value: Value, cursor: Cursor<U> = this.cursor): T = transformer.transform(this, value, cursor)

    fun apply(value: ScalarValue, cursor: Cursor<U>): T
    fun apply(value: JSONObjectValue, cursor: Cursor<U>): T
    fun apply(value: JSONArrayValue, cursor: Cursor<U>): T
    fun apply(value: Value, cursor: Cursor<U>): T
}

/** Cursors holding the path walked so far as a list of keys and "[index]" segments. */
object PathCursors {
    fun append(cursor: Cursor<List<String>>, segment: String): Cursor<List<String>> = Cursor(cursor.value + segment)

    /** ["user", "tags", "[0]"] gives "user.tags[0]". */
    fun joinPath(cursor: Cursor<List<String>>): String = cursor.value.joinToString("") { if (it.startsWith("[")) it else ".$it" }.removePrefix(".")
}
