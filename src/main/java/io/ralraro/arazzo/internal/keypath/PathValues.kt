/*
 * Helpers for building and splitting dotted key paths, for taking entries out of maps with
 * optional type checks, and for turning plain Kotlin maps, lists and scalars into ralraro Value
 * trees.
 */
package io.ralraro.arazzo.internal.keypath

import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import kotlin.reflect.KClass
import kotlin.reflect.cast

fun String.joinPath(other: String): String {
    // Trims one dot from each end of both parts and drops empty parts. A part starting with "[" is
    // appended directly, so "a.".joinPath("[0]") gives "a[0]" and "a".joinPath("b") gives "a.b".
    // If both parts end up empty, reduce throws.
    return listOf(this, other).map { it.removePrefix(".").removeSuffix(".") }
        .filter { it.isNotEmpty() }
        .reduce { acc, s -> if (s.startsWith("[")) "$acc$s" else "$acc.$s" }
}

fun String.lastSegment(): String {
    return this.splitPath().lastOrNull() ?: ""
}

fun <T, U> Map<T, U>.removeKey(key: T): Pair<U?, Map<T, U>> {
    // A missing key returns the map unchanged, and a present key whose value is null also yields
    // null.
    if(!this.containsKey(key)) return Pair(null, this)
    return Pair(this[key], this - key)
}

fun <T: Any, U, V> Map<V, U>.removeTypedKey(key: V, type: KClass<T>): Pair<T?, Map<V, U>> {
    val (value, updatedMap) = this.removeKey(key)
    if(value == null) return null to updatedMap

    if(!type.isInstance(value)) {
        throw IllegalArgumentException("Value for key $key is not of type ${type.simpleName}")
    }

    return type.cast(value) to updatedMap
}

fun Any?.toValue(): Value {
    return when (this) {
        null -> NullValue
        is String -> StringValue(this)
        is Number -> NumberValue(this)
        is Boolean -> BooleanValue(this)
        is Map<*, *> -> this.toObjectValue()
        is List<*> -> this.toArrayValue()
        else -> throw IllegalArgumentException("Cannot convert $this to a Value")
    }
}

fun Map<*, *>.toObjectValue(): JSONObjectValue {
    return this.entries.associate { (key, value) ->
        "$key" to value.toValue()
    }.let(::JSONObjectValue)
}

fun List<*>.toArrayValue(): Value {
    return map { it.toValue() }.let(::JSONArrayValue)
}

private fun String.splitPath(): List<String> {
    // Only the wildcard index is split out: "a.b[*]" gives a, b and [*], while "a[0]" stays one
    // segment.
    return this.replace("[*]", "|[*]|")
        .split(".", "|").filter { it.isNotEmpty() }
}

/** The path helpers above, called by name. */
object PathValues {
    fun joinPath(base: String, other: String): String = base.joinPath(other)
    fun lastSegment(path: String): String = path.lastSegment()
    fun toValue(value: Any?): Value = value.toValue()
}
