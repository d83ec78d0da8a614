/*
 * The comparison operators of simple criteria, one family per literal type. Numbers compare as
 * BigDecimal and strings lexically; booleans and null take only == and !=. A candidate of another
 * type is converted when it can be ("5" to 5, "true" to true) and otherwise fails the comparison.
 */
package io.ralraro.arazzo.internal.condition.predicates

import io.ralraro.arazzo.internal.condition.Matcher
import java.math.BigDecimal

/**
 * Returns Nothing, so each fromSymbol can call it after ?:; a symbol outside the family, such as
 * "<" for null, throws.
 */
private fun unsupported(family: String, symbol: String): Nothing =
    throw IllegalArgumentException("Operator $symbol is not supported for $family comparisons")

/**
 * test gets the sign of candidate.compareTo(literal): with literal 5, LESS_THAN passes 3 because
 * the sign is negative.
 */
enum class NumberOperator(private val symbol: String, private val test: (Int) -> Boolean) : Matcher<Number> {
    EQUALS("==", { it == 0 }),
    NOT_EQUALS("!=", { it != 0 }),
    LESS_THAN("<", { it < 0 }),
    LESS_THAN_OR_EQUAL("<=", { it <= 0 }),
    GREATER_THAN(">", { it > 0 }),
    GREATER_THAN_OR_EQUAL(">=", { it >= 0 });

    override fun operatorName(): String = symbol
    // Going through toString keeps a Double's decimal form, so 0.1 becomes BigDecimal("0.1")
    // rather than its exact binary value.
    override fun coerce(value: Number): Number = value as? BigDecimal ?: BigDecimal(value.toString())
    override fun toPredicate(value: Number): (Any) -> Boolean {
        val expected = coerce(value) as BigDecimal
        // A candidate that is not a number is parsed from its text, so "5" compares as 5; text
        // that is no number, such as "abc", fails every operator, != included. compareTo ignores
        // scale, so 5 equals 5.0.
        return { candidate ->
            val actual = if (candidate is Number) BigDecimal(candidate.toString()) else candidate.toString().toBigDecimalOrNull()
            actual != null && test(actual.compareTo(expected))
        }
    }
    // Entries hold no state, so copy hands back the same constant.
    override fun copy(): Matcher<Number> = this

    companion object {
        fun fromSymbol(symbol: String): NumberOperator = entries.find { it.symbol == symbol } ?: unsupported("number", symbol)
    }
}

enum class StringOperator(private val symbol: String, private val test: (Int) -> Boolean) : Matcher<String> {
    EQUALS("==", { it == 0 }),
    NOT_EQUALS("!=", { it != 0 }),
    LESS_THAN("<", { it < 0 }),
    LESS_THAN_OR_EQUAL("<=", { it <= 0 }),
    GREATER_THAN(">", { it > 0 }),
    GREATER_THAN_OR_EQUAL(">=", { it >= 0 });

    override fun operatorName(): String = symbol
    override fun coerce(value: String): String = value
    /**
     * Every candidate is compared through its text, so a number candidate is compared as a string
     * as well.
     */
    override fun toPredicate(value: String): (Any) -> Boolean = { candidate -> test(normalize(candidate.toString()).compareTo(normalize(coerce(value)))) }
    override fun copy(): Matcher<String> = this

    companion object {
        fun fromSymbol(symbol: String): StringOperator = entries.find { it.symbol == symbol } ?: unsupported("string", symbol)
    }
}

/**
 * equal is the result that actual == literal must have for the predicate to pass: true for == and
 * false for !=.
 */
enum class BooleanOperator(private val symbol: String, private val equal: Boolean) : Matcher<Boolean> {
    EQUALS("==", true),
    NOT_EQUALS("!=", false);

    override fun operatorName(): String = symbol
    override fun coerce(value: Boolean): Boolean = value
    /**
     * Text converts only when it is exactly "true" or "false"; anything else, such as "TRUE" or
     * "1", fails both == and !=.
     */
    override fun toPredicate(value: Boolean): (Any) -> Boolean = { candidate ->
        val actual = candidate as? Boolean ?: candidate.toString().toBooleanStrictOrNull()
        actual != null && (actual == coerce(value)) == equal
    }
    override fun copy(): Matcher<Boolean> = this

    companion object {
        fun fromSymbol(symbol: String): BooleanOperator = entries.find { it.symbol == symbol } ?: unsupported("boolean", symbol)
    }
}

/**
 * A candidate counts as null only when it is NullState.NULL; any other known value is present.
 */
enum class NullOperator(private val symbol: String, private val equal: Boolean) : Matcher<NullState> {
    EQUALS("==", true),
    NOT_EQUALS("!=", false);

    override fun operatorName(): String = symbol
    override fun coerce(value: NullState): NullState = value
    /**
     * Every candidate other than NULL counts as present, including 0 or an empty string, so "!=
     * null" passes for it.
     */
    override fun toPredicate(value: NullState): (Any) -> Boolean = { candidate ->
        val actual = if (candidate == NullState.NULL) NullState.NULL else NullState.NOT_NULL
        (actual == coerce(value)) == equal
    }
    override fun copy(): Matcher<NullState> = this

    companion object {
        fun fromSymbol(symbol: String): NullOperator = entries.find { it.symbol == symbol } ?: unsupported("null", symbol)
    }
}
