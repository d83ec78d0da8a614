/*
 * Two or more filters joined by && or ||. AND runs its members in turn, each seeing what the
 * earlier ones set, so candidate lists narrow step by step; OR runs each member on the original
 * values and joins their candidate lists. A member that does not name a candidate field leaves all
 * of its candidates. Negation applies De Morgan: every member is negated and the operator flips.
 */
package io.ralraro.arazzo.internal.condition.predicates

import io.ralraro.arazzo.internal.condition.Filter

data class CriteriaGroup(val members: List<Filter>, val operator: Operator) : Filter {
    enum class Operator(val symbol: String) {
        AND("&&"),
        OR("||")
    }

    override fun negate(): Filter =
        CriteriaGroup(members.map { it.negate() }, if (operator == Operator.AND) Operator.OR else Operator.AND)

    override fun evaluate(values: Map<String, Any>, criteria: Criteria): Map<String, Any> {
        val candidates = values.filterKeys { it in criteria.fields }
        return when (operator) {
            Operator.AND -> members.fold(candidates) { acc, member -> acc + member.evaluate(values + acc, criteria) }
            Operator.OR -> members.map { candidates + it.evaluate(values, criteria) }.reduceOrNull { acc, result ->
                acc + result.mapValues { (key, value) ->
                    val earlier = acc[key]
                    if (earlier is List<*> && value is List<*>) (earlier + value).distinct().filterNotNull() else earlier ?: value
                }
            } ?: candidates
        }
    }

    /**
     * The candidates left for each field named in criteria, for example statusCode to [200] for
     * $statusCode == 200 on [200, 404].
     */
    fun matchingValues(values: Map<String, Any>, criteria: Criteria): Map<String, List<Any>> =
        evaluate(values, criteria).filterKeys { it in criteria.fields }
            .mapValues { (_, value) -> (value as? List<*>)?.filterNotNull() ?: listOf(value) }

    override fun toString(): String = members.joinToString(" ${operator.symbol} ") { if (it is CriteriaGroup) "($it)" else "$it" }
}
