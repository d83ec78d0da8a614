/*
 * Parses a simple criteria condition into an Expression by recursive descent over the tokens of
 * ExpressionTokenizer. || binds loosest, then &&, then !, then one comparison; parentheses group.
 * The identifiers true, false and null are literals; any other identifier loses its leading "$"
 * and JSON pointer steps become dots, so "$response.body#/id" names "response.body.id".
 */
package io.ralraro.arazzo.internal.condition

import io.ralraro.arazzo.internal.parser.ExpressionTokenizer
import io.ralraro.arazzo.internal.parser.tokens.IdentifierToken
import io.ralraro.arazzo.internal.parser.tokens.NumberToken
import io.ralraro.arazzo.internal.parser.tokens.OperatorToken
import io.ralraro.arazzo.internal.parser.tokens.ParenthesisToken
import io.ralraro.arazzo.internal.parser.tokens.StringToken
import io.ralraro.arazzo.internal.parser.tokens.Token

/**
 * Each instance tokenizes its text once and walks the list with a single cursor that every rule
 * advances; the companion parse builds a fresh parser for each condition.
 */
class ExpressionParser(private val text: String) {
    private val tokens: List<Token> = ExpressionTokenizer(text).tokenize(text)
    private var position = 0

    fun parse(): Expression {
        val expression = parseOr()
        // Tokens left after the top-level rule mean input the grammar cannot join, as in "a == 1
        // 2", so it is rejected here rather than having its tail dropped.
        if (position < tokens.size) throw IllegalArgumentException("Unexpected token '${tokens[position].text()}' in: $text")
        return expression
    }

    private fun parseOr(): Expression {
        var left = parseAnd()
        // Kotlin evaluates arguments left to right, so take() consumes the operator before the
        // right side is parsed; the loop makes || left-associative, so "a || b || c" becomes ((a
        // || b) || c).
        while (nextIs("||")) left = Expression.Logical(left, take().text(), parseAnd())
        return left
    }

    private fun parseAnd(): Expression {
        var left = parseUnary()
        while (nextIs("&&")) left = Expression.Logical(left, take().text(), parseUnary())
        return left
    }

    private fun parseUnary(): Expression {
        if (nextIs("!")) {
            take()
            // The operand of ! is a whole unary, so "!a == 1" parses as !(a == 1) and "!!a" nests
            // two Nots.
            return Expression.Not(parseUnary())
        }
        val left = parsePrimary()
        // Only one comparison is read per operand: in "a == b == c" the second == is left over,
        // and parse throws. The OperatorToken check keeps a token of another kind with the same
        // text from being taken as the operator.
        if (tokens.getOrNull(position) is OperatorToken && tokens[position].text() in COMPARISONS) {
            return Expression.Comparison(left, take().text(), parsePrimary())
        }
        return left
    }

    private fun parsePrimary(): Expression {
        return when (val token = take()) {
            is ParenthesisToken -> {
                if (token.text() != "(") throw IllegalArgumentException("Unexpected ')' in: $text")
                // The group may hold || and &&, and its closing parenthesis must come next, so
                // "(a" fails with Missing ')'.
                parseOr().also { if (!nextIs(")")) throw IllegalArgumentException("Missing ')' in: $text") else take() }
            }
            is NumberToken -> Expression.NumberLiteral(token.value)
            is StringToken -> Expression.StringLiteral(token.value)
            is IdentifierToken -> when (token.text()) {
                "true" -> Expression.BooleanLiteral(true)
                "false" -> Expression.BooleanLiteral(false)
                "null" -> Expression.NullLiteral
                else -> Expression.Identifier(fieldName(token.text()))
            }
            else -> throw IllegalArgumentException("Unexpected token '${token.text()}' in: $text")
        }
    }

    /**
     * Returns false at the end of the tokens, and a string literal whose text is "||" or ")" never
     * counts as that symbol.
     */
    private fun nextIs(symbol: String): Boolean = tokens.getOrNull(position)?.text() == symbol && tokens[position] !is StringToken

    /**
     * Running out of tokens partway through a rule, as in "a ==", throws here.
     */
    private fun take(): Token = tokens.getOrNull(position++) ?: throw IllegalArgumentException("Unexpected end of condition: $text")

    companion object {
        private val COMPARISONS = setOf("==", "!=", "<", "<=", ">", ">=")

        fun parse(text: String): Expression = ExpressionParser(text).parse()

        // Only one leading "$" is dropped: "$response.body#/items/0" becomes
        // "response.body.items.0".
        fun fieldName(identifier: String): String = identifier.removePrefix("\$").replace("#/", ".").replace("/", ".")
    }
}
