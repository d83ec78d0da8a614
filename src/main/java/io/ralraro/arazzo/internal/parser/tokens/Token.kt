/*
 * The tokens of a criteria condition. Each keeps the text it was read from; string and number
 * tokens also carry their value. The words true, false and null are identifier tokens.
 */
package io.ralraro.arazzo.internal.parser.tokens

sealed interface Token {
    fun text(): String
}

data class IdentifierToken(private val text: String) : Token {
    override fun text(): String = text
}

data class NumberToken(private val text: String, val value: Number) : Token {
    override fun text(): String = text
}

data class StringToken(private val text: String, val value: String) : Token {
    override fun text(): String = text
}

data class OperatorToken(private val text: String) : Token {
    override fun text(): String = text
}

data class ParenthesisToken(private val text: String) : Token {
    override fun text(): String = text
}
