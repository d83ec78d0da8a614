/*
 * The expectation a null comparison sets on a field: that it is absent or null, or that it is
 * present.
 */
package io.ralraro.arazzo.internal.condition.predicates

enum class NullState {
    NULL,
    NOT_NULL
}
