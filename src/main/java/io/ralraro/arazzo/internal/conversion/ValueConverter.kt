/*
 * Turns an expected value taken from a criterion (a number, string, boolean, or a plain map or
 * list) into a Value that a pattern can match. A Value is kept as it is.
 */
package io.ralraro.arazzo.internal.conversion

import io.ralraro.arazzo.internal.keypath.PathValues
import io.ralraro.core.value.Value

class ValueConverter private constructor(private val value: Any?) {
    fun toValue(): Value = value as? Value ?: PathValues.toValue(value)

    companion object {
        fun from(value: Any?): ValueConverter = ValueConverter(value)
    }
}
