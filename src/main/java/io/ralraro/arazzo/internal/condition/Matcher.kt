/*
 * Typed operator that turns a value into a predicate; normalize returns its input unless
 * overridden.
 */
package io.ralraro.arazzo.internal.condition

interface Matcher<T : Any> {
    fun operatorName(): String
    fun coerce(value: T): T
    fun normalize(value: T): T {
        return value
    }
    fun toPredicate(value: T): (Any) -> Boolean
    fun copy(): Matcher<T>
}
