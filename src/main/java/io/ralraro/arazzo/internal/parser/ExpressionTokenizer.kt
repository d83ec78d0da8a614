/*
 * Splits a criteria condition into tokens: parentheses, the operators == != <= >= < > && || ! ~=,
 * numbers, strings in single or double quotes (a backslash escapes only the quote or itself), and
 * identifiers such as $response.body#/items/0/id or $response.header.X-Rate-Limit.
 */
package io.ralraro.arazzo.internal.parser

import io.ralraro.arazzo.internal.parser.tokens.IdentifierToken
import io.ralraro.arazzo.internal.parser.tokens.NumberToken
import io.ralraro.arazzo.internal.parser.tokens.OperatorToken
import io.ralraro.arazzo.internal.parser.tokens.ParenthesisToken
import io.ralraro.arazzo.internal.parser.tokens.StringToken
import io.ralraro.arazzo.internal.parser.tokens.Token

class ExpressionTokenizer(private val source: String) {
    /**
     * Each branch moves i past what it consumed, and the read helpers return the index just after
     * their token, so the loop ends once the whole text is used; a lone "=" or "~" reaches the
     * else branch and throws.
     */
    fun tokenize(text: String = source): List<Token> {
        val tokens = mutableListOf<Token>()
        var i = 0
        while (i < text.length) {
            val c = text[i]
            // Near the end this holds one character, so "a>" at index 1 gives ">" and the
            // two-character check simply fails.
            val two = text.substring(i, minOf(i + 2, text.length))
            when {
                c.isWhitespace() -> i++
                c == '(' || c == ')' -> tokens.add(ParenthesisToken(c.toString())).also { i++ }
                // Two-character operators are tried before the single "<>!" ones, so "<=" becomes
                // one token rather than "<" then an error on "=".
                two in TWO_CHAR_OPERATORS -> tokens.add(OperatorToken(two)).also { i += 2 }
                c in "<>!" -> tokens.add(OperatorToken(c.toString())).also { i++ }
                c == '"' || c == '\'' -> i = readString(text, i, tokens)
                // A minus starts a number only when a digit follows it: "-3" is a number, while "-
                // 3" throws.
                c.isDigit() || (c == '-' && text.getOrNull(i + 1)?.isDigit() == true) -> i = readNumber(text, i, tokens)
                c.isLetter() || c == '_' || c == '$' -> i = readIdentifier(text, i, tokens)
                else -> throw IllegalArgumentException("Unexpected character '$c' at $i in: $text")
            }
        }
        return tokens
    }

    private fun readString(text: String, start: Int, tokens: MutableList<Token>): Int {
        val quote = text[start]
        val value = StringBuilder()
        var i = start + 1
        while (i < text.length && text[i] != quote) {
            // The backslash is dropped only before the quote or another backslash; with quote '
            // the text 'it\'s' yields it's, and "a\n" keeps its backslash.
            if (text[i] == '\\' && (text.getOrNull(i + 1) == quote || text.getOrNull(i + 1) == '\\')) i++
            value.append(text[i++])
        }
        if (i >= text.length) throw IllegalArgumentException("Unterminated string at $start in: $text")
        // The token keeps the raw text with both quotes alongside the unescaped value, and i sits
        // on the closing quote here.
        tokens.add(StringToken(text.substring(start, i + 1), value.toString()))
        return i + 1
    }

    private fun readNumber(text: String, start: Int, tokens: MutableList<Token>): Int {
        var i = start + 1
        while (i < text.length && (text[i].isDigit() || text[i] == '.')) i++
        val number = text.substring(start, i)
        // The smallest type that parses is used: "12" gives Int, "3000000000" gives Long, "1.5"
        // gives Double.
        tokens.add(NumberToken(number, number.toIntOrNull() ?: number.toLongOrNull() ?: number.toDouble()))
        return i
    }

    private fun readIdentifier(text: String, start: Int, tokens: MutableList<Token>): Int {
        var i = start + 1
        // Because '-' is an identifier character, "a-1" is read as one identifier rather than a
        // subtraction.
        while (i < text.length && (text[i].isLetterOrDigit() || text[i] in IDENTIFIER_CHARS)) i++
        tokens.add(IdentifierToken(text.substring(start, i)))
        return i
    }

    companion object {
        private val TWO_CHAR_OPERATORS = setOf("==", "!=", "<=", ">=", "&&", "||", "~=")
        private const val IDENTIFIER_CHARS = "_$.[]#/-"
    }
}
