/*
 * Builds the Filter of a criterion. Simple conditions go through CriteriaCompiler; regex, jsonpath
 * and xpath criteria read the response itself, so without one they narrow nothing and become an
 * empty AND group.
 */
package io.ralraro.arazzo.internal.condition

import io.ralraro.arazzo.internal.condition.predicates.CriteriaGroup
import io.ralraro.arazzo.internal.model.Criteria
import io.ralraro.arazzo.internal.model.CriteriaType

object CriteriaFactory {
    private val compiler: Compiler = CriteriaCompiler()

    fun build(criteria: Criteria): Filter = when (criteria.type) {
        CriteriaType.SIMPLE -> compiler.compile(criteria)
        else -> CriteriaGroup(emptyList(), CriteriaGroup.Operator.AND)
    }
}
