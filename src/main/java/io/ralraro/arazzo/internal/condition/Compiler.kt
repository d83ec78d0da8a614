/*
 * Turns one criterion of a step or action into a Filter.
 */
package io.ralraro.arazzo.internal.condition

import io.ralraro.arazzo.internal.model.Criteria

interface Compiler {
    fun compile(criteria: Criteria): Filter
}
