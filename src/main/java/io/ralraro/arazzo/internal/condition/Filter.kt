/*
 * Turns named values and criteria into a result map; check applies evaluate of the filter that
 * negate() returns.
 */
package io.ralraro.arazzo.internal.condition

import io.ralraro.arazzo.internal.condition.predicates.Criteria

interface Filter {
    /** Negated form of this filter. */
    fun negate(): Filter
    fun evaluate(values: Map<String, Any>, criteria: Criteria): Map<String, Any>
    fun check(values: Map<String, Any>, criteria: Criteria): Map<String, Any> {
        return negate().evaluate(values, criteria)
    }
}
