/*
 * Compiles a SIMPLE criteria condition into a Filter tree. compile parses the text with
 * ExpressionParser, then compileExpression walks the Expression: Not takes negate() of its compiled
 * operand, each comparison becomes a FieldFilter whose operator family follows its right-hand
 * literal's type, and && or || become two-member CriteriaGroups. Other shapes throw.
 */
package io.ralraro.arazzo.internal.condition

import io.ralraro.arazzo.internal.condition.predicates.BooleanOperator
import io.ralraro.arazzo.internal.condition.predicates.CriteriaGroup
import io.ralraro.arazzo.internal.condition.predicates.FieldFilter
import io.ralraro.arazzo.internal.condition.predicates.NullOperator
import io.ralraro.arazzo.internal.condition.predicates.NullState
import io.ralraro.arazzo.internal.condition.predicates.NumberOperator
import io.ralraro.arazzo.internal.condition.predicates.StringOperator
import io.ralraro.arazzo.internal.model.Criteria
import io.ralraro.arazzo.internal.model.CriteriaType

class CriteriaCompiler : Compiler {
    override fun compile(criteria: Criteria): Filter {
        // The type is checked before parsing, so ExpressionParser only receives conditions of
        // SIMPLE criteria.
        if (criteria.type != CriteriaType.SIMPLE) {
            throw IllegalArgumentException("Criteria type not supported: ${criteria.type} by ${this::class.simpleName}")
        }
        val parser = ExpressionParser(criteria.condition)
        val expression = parser.parse()
        return compileExpression(expression)
    }

    /**
     * Recursion ends only at comparisons; a bare identifier or literal, at top level or as an
     * operand of && or ||, reaches else and throws, so flag && x > 1 fails while flag == true && x
     * > 1 compiles.
     */
    private fun compileExpression(expression: Expression): Filter {
        // For negation the operand is compiled first and its negate() is returned, so !(x > 1)
        // yields negate() of the FieldFilter for x > 1.
        return when (expression) {
            is Expression.Not -> compileExpression(expression.expr).negate()
            is Expression.Comparison -> compileComparison(expression)
            is Expression.Logical -> compileLogical(expression)
            else -> throw RuntimeException("Unsupported expression: $expression")
        }
    }

    /**
     * Callers pass only expression.left, so 5 == 5 throws here: the right literal picks the number
     * path, but the left is not an Identifier.
     */
    private fun identifierName(expression: Expression): String {
        if (expression !is Expression.Identifier) throw IllegalArgumentException("Left side of comparison must be a variable, not $expression")
        return expression.nameText
    }

    /**
     * Only the right literal's type is inspected, so x == 3 takes the number path whatever x holds
     * when the filter later runs.
     */
    private fun compileComparison(expression: Expression.Comparison): Filter {
        return when (expression.right) {
            is Expression.NumberLiteral -> compileNumberComparison(expression)
            is Expression.StringLiteral -> compileStringComparison(expression)
            is Expression.BooleanLiteral -> compileBooleanComparison(expression)
            is Expression.NullLiteral -> compileNullComparison(expression)
            else -> throw RuntimeException("Unsupported right side of comparison: ${expression.right}")
        }
    }

    private fun compileNumberComparison(expression: Expression.Comparison): Filter {
        if (expression.right !is Expression.NumberLiteral) throw IllegalArgumentException("Right side of comparison must be a number, not ${expression.right}")
        val fieldName = identifierName(expression.left)
        val value = expression.right.value
        // Symbols are resolved per literal type, so the same text such as == goes through
        // NumberOperator here and StringOperator for string literals.
        val operator = NumberOperator.fromSymbol(expression.operator)
        return FieldFilter(fieldName, operator, value)
    }

    private fun compileStringComparison(expression: Expression.Comparison): Filter {
        if (expression.right !is Expression.StringLiteral) throw IllegalArgumentException("Right side of comparison must be a string, not ${expression.right}")
        val fieldName = identifierName(expression.left)
        val value = expression.right.value
        val operator = StringOperator.fromSymbol(expression.operator)
        return FieldFilter(fieldName, operator, value)
    }

    private fun compileBooleanComparison(expression: Expression.Comparison): Filter {
        if (expression.right !is Expression.BooleanLiteral) throw IllegalArgumentException("Right side of comparison must be a boolean, not ${expression.right}")
        val fieldName = identifierName(expression.left)
        val value = expression.right.value
        val operator = BooleanOperator.fromSymbol(expression.operator)
        return FieldFilter(fieldName, operator, value)
    }

    private fun compileNullComparison(expression: Expression.Comparison): Filter {
        if (expression.right !is Expression.NullLiteral) throw IllegalArgumentException("Right side of comparison must be null, not ${expression.right}")
        val fieldName = identifierName(expression.left)
        val operator = NullOperator.fromSymbol(expression.operator)
        // Null carries no literal value, so NullState.NULL is passed as the compared value; x ==
        // null and x != null differ only in the NullOperator chosen.
        return FieldFilter(fieldName, operator, NullState.NULL)
    }

    /**
     * Both operands compile before the operator text is checked, so their errors surface first;
     * each Logical has two sides, so a && b && c arrives as nested two-member groups.
     */
    private fun compileLogical(expression: Expression.Logical): Filter {
        val left = compileExpression(expression.left)
        val right = compileExpression(expression.right)

        return when (expression.operator) {
            "&&" -> CriteriaGroup(listOf(left, right), CriteriaGroup.Operator.AND)
            "||" -> CriteriaGroup(listOf(left, right), CriteriaGroup.Operator.OR)
            else -> throw RuntimeException("Unknown logical operator: ${expression.operator}")
        }
    }
}
