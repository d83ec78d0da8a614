/*
 * Routes a generic Value to the BodyResolver overload that matches its runtime type. This lets
 * each resolver handle scalars, objects and arrays separately while its traversal only holds a
 * Value.
 */
package io.ralraro.arazzo.internal.walk

import io.ralraro.core.log.logger
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

class ValueDispatcher<T, U> : Transformer<T, U> {
    override fun transform(resolver: BodyResolver<T, U>, value: Value, cursor: Cursor<U>): T {
        // Kotlin picks overloads at compile time, so the when smart-casts the value before each
        // apply call; passing the plain Value would always reach the generic overload.
        return when(value) {
            is ScalarValue -> dispatchScalar(resolver, value, cursor)
            is JSONObjectValue -> dispatchObject(resolver, value, cursor)
            is JSONArrayValue -> dispatchArray(resolver, value, cursor)
            else -> {
                logger.log("Treating ${value::class.simpleName} as generic value")
                resolver.apply(value, cursor)
            }
        }
    }

    private fun dispatchScalar(resolver: BodyResolver<T, U>, value: ScalarValue, cursor: Cursor<U>): T {
        return resolver.apply(value, cursor)
    }
    private fun dispatchObject(resolver: BodyResolver<T, U>, value: JSONObjectValue, cursor: Cursor<U>): T {
        return resolver.apply(value, cursor)
    }
    private fun dispatchArray(resolver: BodyResolver<T, U>, value: JSONArrayValue, cursor: Cursor<U>): T {
        return resolver.apply(value, cursor)
    }
}
