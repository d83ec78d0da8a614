/*
 * Represents a parsed condition as a tree: literal leaves, variable identifiers, negation, and
 * binary comparison and logical nodes whose operators remain raw symbol strings.
 */
package io.ralraro.arazzo.internal.condition

sealed class Expression {
    data class NumberLiteral(val value: Number) : Expression()
    data class StringLiteral(val value: String) : Expression()
    data object NullLiteral: Expression()
    data class BooleanLiteral(val value: Boolean) : Expression()

    data class Not(val expr: Expression) : Expression()
    data class Identifier(val name: String) : Expression()

    data class Comparison(
        val left: Expression,
        val operator: String,
        val right: Expression
    ) : Expression()

    data class Logical(
        val left: Expression,
        val operator: String,
        val right: Expression
    ) : Expression()

    /**
     * Recurses through child nodes collecting every variable name; literals add nothing and set
     * union merges repeats, so x > 1 && x < 5 yields {x}.
     */
    fun identifiers(): Set<String> {
        return when (this) {
            is NumberLiteral -> emptySet()
            is StringLiteral -> emptySet()
            is NullLiteral -> emptySet()
            is BooleanLiteral -> emptySet()
            is Not -> expr.identifiers()
            is Identifier -> setOf(name)
            is Comparison -> left.identifiers() + right.identifiers()
            is Logical -> left.identifiers() + right.identifiers()
        }
    }
}
