/*
 * One comparison of a field with a literal. On a field named in Criteria.fields it keeps the
 * candidates that pass; on a known value that passes it sets nothing; otherwise it sets the value
 * it expects there: the literal itself, or for <, >, != a neighbour of it that passes (x > 0
 * expects 1), and for null comparisons NullState.NULL or NOT_NULL. Negation flips the comparison.
 */
package io.ralraro.arazzo.internal.condition.predicates

import io.ralraro.arazzo.internal.condition.Filter
import io.ralraro.arazzo.internal.condition.Matcher
import io.ralraro.arazzo.internal.keypath.KeyPath
import java.math.BigDecimal

data class FieldFilter<T : Any>(
    val field: String,
    val operator: Matcher<T>,
    val value: T,
    val negated: Boolean = false,
) : Filter {
    private val predicate: (Any) -> Boolean = operator.toPredicate(value)

    override fun negate(): Filter = copy(negated = !negated)

    override fun evaluate(values: Map<String, Any>, criteria: Criteria): Map<String, Any> {
        val known = lookup(values)
        if (field in criteria.fields) {
            val candidates = known as? List<*> ?: listOfNotNull(known)
            return mapOf(field to candidates.filterNotNull().filter { accepts(it, criteria.strict) })
        }
        if (known != null && accepts(known, criteria.strict)) return emptyMap()
        return mapOf(field to expectation())
    }

    fun accepts(candidate: Any, strict: Boolean = false): Boolean {
        if (strict && !sameType(candidate)) return false
        return predicate(candidate) != negated
    }

    private fun sameType(candidate: Any): Boolean = when (value) {
        is Number -> candidate is Number
        is String -> candidate is String
        is Boolean -> candidate is Boolean
        else -> true
    }

    private fun expectation(): Any {
        val options: List<Any> = when (val literal: Any = value) {
            is NullState -> listOf(NullState.NULL, NullState.NOT_NULL)
            is Number -> BigDecimal(literal.toString()).let { listOf(literal, (it + BigDecimal.ONE).toNumber(), (it - BigDecimal.ONE).toNumber()) }
            is String -> listOf(literal, "${literal}_", "")
            is Boolean -> listOf(literal, !literal)
            else -> listOf(literal)
        }
        return options.firstOrNull { accepts(it) } ?: value
    }

    /** Reads the field by its full name first, then as a dotted path through nested maps and lists. */
    private fun lookup(values: Map<String, Any>): Any? {
        values[field]?.let { return it }
        return runCatching { KeyPath.parse(field) }.getOrNull()?.fold(values as Any?) { node, segment ->
            when {
                segment is KeyPath.NamedSegment && node is Map<*, *> -> node[segment.key]
                segment is KeyPath.IndexSegment && node is List<*> -> node.getOrNull(segment.index)
                else -> null
            }
        }
    }

    override fun toString(): String {
        val literal = when (value) {
            is String -> "\"$value\""
            is NullState -> "null"
            else -> value.toString()
        }
        val text = "\$$field ${operator.operatorName()} $literal"
        return if (negated) "!($text)" else text
    }

    private fun BigDecimal.toNumber(): Number = stripTrailingZeros().let {
        if (it.scale() <= 0) it.toBigInteger().toLong().let { long -> if (long in Int.MIN_VALUE..Int.MAX_VALUE) long.toInt() else long } else it.toDouble()
    }
}
