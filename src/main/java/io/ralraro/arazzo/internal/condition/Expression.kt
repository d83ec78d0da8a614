/*
 * Represents a parsed condition as a tree: literal leaves, variable identifiers, negation, and
 * binary comparison and logical nodes whose operators remain raw symbol strings.
 */
package io.ralraro.arazzo.internal.condition

sealed class Expression {
    sealed class Literal : Expression()
    data class NumberLiteral(val value: Number) : Literal()
    data class StringLiteral(val value: String) : Literal()
    data object NullLiteral: Literal()
    data class BooleanLiteral(val value: Boolean) : Literal()

    data class Not(val expr: Expression) : Expression()
    data class Identifier(val nameText: String) : Expression()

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
    val fields: Set<String> get() = identifiers()

    fun identifiers(): Set<String> {
        return when (this) {
            is NumberLiteral -> emptySet()
            is StringLiteral -> emptySet()
            is NullLiteral -> emptySet()
            is BooleanLiteral -> emptySet()
            is Not -> expr.identifiers()
            is Identifier -> setOf(nameText)
            is Comparison -> left.identifiers() + right.identifiers()
            is Logical -> left.identifiers() + right.identifiers()
        }
    }
}
