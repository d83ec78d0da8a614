// Stand-in for the io.ralraro.core library (not available): the pattern kinds (scalars, objects, lists, alternatives, aliases).
package io.ralraro.core.pattern

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import java.math.BigDecimal
import kotlin.random.Random

internal fun mismatch(expected: String, actual: Value?): Result.Failure =
    Result.Failure("Expected $expected, actual was ${actual?.let { "${it.displayableType()}: ${it.toStringLiteral()}" } ?: "nothing"}")

data class StringPattern(
    val regex: String? = null,
    val minLength: Int? = null,
    val maxLength: Int? = null,
    override val typeAlias: String? = null,
) : ScalarType {
    override val pattern: Any get() = "(string)"
    override val typeName: String get() = "string"

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData !is StringValue) return mismatch("string", sampleData)
        val text = sampleData.string
        return when {
            minLength != null && text.length < minLength -> Result.Failure("Expected a string of at least $minLength characters, actual was \"$text\"")
            maxLength != null && text.length > maxLength -> Result.Failure("Expected a string of at most $maxLength characters, actual was \"$text\"")
            regex != null && !Regex(regex).containsMatchIn(text) -> Result.Failure("Expected a string matching regex $regex, actual was \"$text\"")
            else -> Result.Success()
        }
    }

    /** A string from the registered StringProvider when it fits, else one built from the regex or random letters. */
    override fun generate(resolver: Resolver): Value {
        resolver.providedString(this)?.let(::StringValue)?.takeIf { matches(it, resolver).isSuccess() }?.let { return it }
        if (regex != null) return StringValue(RegexSample(regex).sample())
        val length = Random.nextInt(minLength ?: 5, maxOf((maxLength ?: 10), minLength ?: 5) + 1)
        return StringValue((1..length).map { alphabet.random() }.joinToString(""))
    }

    override fun parse(value: String, resolver: Resolver): Value = StringValue(value)

    private companion object {
        val alphabet = ('A'..'Z') + ('a'..'z')
    }
}

data class NumberPattern(
    val isDoubleFormat: Boolean = true,
    val minimum: BigDecimal? = null,
    val maximum: BigDecimal? = null,
    override val typeAlias: String? = null,
) : ScalarType {
    override val pattern: Any get() = "(number)"
    override val typeName: String get() = if (isDoubleFormat) "number" else "integer"

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData !is NumberValue) return mismatch(typeName, sampleData)
        val number = BigDecimal(sampleData.toStringLiteral())
        return when {
            !isDoubleFormat && number.stripTrailingZeros().scale() > 0 -> mismatch("integer", sampleData)
            minimum != null && number < minimum -> Result.Failure("Expected a number >= $minimum, actual was $number")
            maximum != null && number > maximum -> Result.Failure("Expected a number <= $maximum, actual was $number")
            else -> Result.Success()
        }
    }

    override fun generate(resolver: Resolver): Value {
        val low = minimum?.toLong() ?: 1L
        val high = maxOf(maximum?.toLong() ?: (low + 999), low)
        val number = Random.nextLong(low, high + 1)
        return NumberValue(if (number in Int.MIN_VALUE..Int.MAX_VALUE) number.toInt() else number)
    }

    override fun parse(value: String, resolver: Resolver): Value =
        parsedScalarValue(value) as? NumberValue ?: throw ContractException(mismatch(typeName, StringValue(value)).message)
}

data class BooleanPattern(override val typeAlias: String? = null) : ScalarType {
    override val pattern: Any get() = "(boolean)"
    override val typeName: String get() = "boolean"
    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (sampleData is BooleanValue) Result.Success() else mismatch("boolean", sampleData)
    override fun generate(resolver: Resolver): Value = BooleanValue(Random.nextBoolean())
    override fun parse(value: String, resolver: Resolver): Value =
        value.trim().toBooleanStrictOrNull()?.let(::BooleanValue) ?: throw ContractException(mismatch("boolean", StringValue(value)).message)
}

object NullPattern : ScalarType {
    override val pattern: Any get() = "(null)"
    override val typeName: String get() = "null"
    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (sampleData == null || sampleData is NullValue) Result.Success() else mismatch("null", sampleData)
    override fun generate(resolver: Resolver): Value = NullValue
    override fun parse(value: String, resolver: Resolver): Value = parsedScalarValue(value).also { matches(it, resolver).throwOnFailure() }
}

/** Matches exactly one value; numbers compare by amount, so 200 matches 200.0. */
data class ExactValuePattern(override val pattern: Value, override val typeAlias: String? = null) : Pattern {
    override val typeName: String get() = pattern.toStringLiteral()

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        val same = sampleData == pattern || (sampleData is NumberValue && pattern is NumberValue &&
            BigDecimal(sampleData.toStringLiteral()).compareTo(BigDecimal(pattern.toStringLiteral())) == 0)
        return if (same) Result.Success() else mismatch(pattern.toStringLiteral(), sampleData)
    }

    override fun generate(resolver: Resolver): Value = pattern

    override fun parse(value: String, resolver: Resolver): Value =
        (if (pattern is StringValue) StringValue(value) else parsedValue(value)).also { matches(it, resolver).throwOnFailure() }
}

/** Any one of several patterns (oneOf/anyOf, enums, nullable types). */
data class AnyPattern(
    override val pattern: List<Pattern>,
    override val typeAlias: String? = null,
    val extensions: Map<String, Any> = emptyMap(),
) : Pattern {
    override val typeName: String get() = pattern.joinToString(" or ") { it.typeName }

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        val results = pattern.map { it.matches(sampleData, resolver) }
        if (results.any { it.isSuccess() }) return Result.Success()
        return Result.Failure("Expected one of: $typeName", causes = results.filterIsInstance<Result.Failure>())
    }

    /** Generates from the first option that is not null (or null when it is the only one). */
    override fun generate(resolver: Resolver): Value {
        val candidates = pattern.filterNot { it is NullPattern }.ifEmpty { pattern }
        val failures = mutableListOf<Throwable>()
        for (candidate in candidates) {
            runCatching { return resolver.generate(candidate) }.onFailure { failures.add(it) }
        }
        if (NullPattern in pattern) return NullValue
        throw failures.firstOrNull() ?: ContractException("AnyPattern has no options to generate from")
    }

    override fun parse(value: String, resolver: Resolver): Value =
        pattern.firstNotNullOfOrNull { runCatching { it.parse(value, resolver) }.getOrNull() }
            ?: throw ContractException("Value \"$value\" matched none of: $typeName")
}

/** Any value at all, including null. */
object AnyValuePattern : Pattern {
    override val pattern: Any get() = "(anyvalue)"
    override val typeName: String get() = "anyvalue"
    override fun matches(sampleData: Value?, resolver: Resolver): Result = Result.Success()
    override fun generate(resolver: Resolver): Value = StringPattern().generate(resolver)
}

/** A reference to a named pattern, e.g. "(Pet)", looked up in the resolver when used. */
data class DeferredPattern(override val pattern: String, val key: String? = null) : Pattern {
    override val typeAlias: String get() = pattern
    override val typeName: String get() = withoutPatternDelimiters(pattern)

    override fun matches(sampleData: Value?, resolver: Resolver): Result = resolvedHop(this, resolver).matches(sampleData, resolver)

    override fun generate(resolver: Resolver): Value =
        resolver.withCyclePrevention(this) { it.generate(resolvedHop(this, it)) }!!

    override fun parse(value: String, resolver: Resolver): Value = resolvedHop(this, resolver).parse(value, resolver)
}

/** A JSON object; keys ending in "?" are optional. */
data class JSONObjectPattern(
    override val pattern: Map<String, Pattern> = emptyMap(),
    override val typeAlias: String? = null,
) : Pattern {
    override val typeName: String get() = typeAlias?.let(::withoutPatternDelimiters) ?: "json object"

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData !is JSONObjectValue) return mismatch("json object", sampleData)
        val keyResults = pattern.map { (key, valuePattern) ->
            val name = withoutOptionality(key)
            val value = sampleData.jsonObject[name]
            when {
                value != null -> valuePattern.matches(value, resolver).breadCrumb(name)
                isOptional(key) -> Result.Success()
                else -> Result.Failure("Expected key named \"$name\" was missing", breadCrumb = name)
            }
        }
        val unexpected = resolver.unexpectedKeyCheck.unexpectedKeys(pattern.keys, sampleData.jsonObject.keys)
            .map { Result.Failure("Key named \"$it\" was unexpected", breadCrumb = it) }
        return Result.fromResults(keyResults + unexpected)
    }

    /** Every mandatory key, and every optional key that can be generated without running into a cycle. */
    override fun generate(resolver: Resolver): JSONObjectValue = JSONObjectValue(
        pattern.mapNotNull { (key, valuePattern) ->
            val name = withoutOptionality(key)
            val keyResolver = resolver.forKey(name)
            if (isOptional(key)) {
                runCatching { keyResolver.generate(valuePattern) }.getOrNull()?.let { name to it }
            } else name to keyResolver.generate(valuePattern)
        }.toMap()
    )

    override fun parse(value: String, resolver: Resolver): Value = parsedJSONObject(value).also { matches(it, resolver).throwOnFailure() }

    override fun eliminateOptionalKey(value: Value, resolver: Resolver): Value =
        if (value !is JSONObjectValue) value
        else JSONObjectValue(value.jsonObject.filterKeys { it in pattern.keys })
}

/** A JSON object with free keys, all values of one pattern. */
data class DictionaryPattern(val keyPattern: Pattern, val valuePattern: Pattern, override val typeAlias: String? = null) : Pattern {
    override val pattern: Any get() = keyPattern to valuePattern
    override val typeName: String get() = "dictionary"

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData !is JSONObjectValue) return mismatch("json object", sampleData)
        return Result.fromResults(sampleData.jsonObject.map { (key, value) ->
            Result.fromResults(listOf(keyPattern.matches(StringValue(key), resolver), valuePattern.matches(value, resolver))).breadCrumb(key)
        })
    }

    override fun generate(resolver: Resolver): Value {
        val key = (keyPattern.generate(resolver) as? ScalarValue)?.toStringLiteral() ?: "key"
        return JSONObjectValue(mapOf(key to resolver.forKey(key).generate(valuePattern)))
    }
}

/** A JSON array whose items all match one pattern. */
data class ListPattern(override val pattern: Pattern, override val typeAlias: String? = null) : SequenceType {
    override val typeName: String get() = "list of ${pattern.typeName}"

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData !is JSONArrayValue) return mismatch("json array", sampleData)
        return Result.fromResults(sampleData.list.mapIndexed { index, item -> pattern.matches(item, resolver).breadCrumb("[$index]") })
    }

    /** One item, or none when the item type leads back into a type being generated. */
    override fun generate(resolver: Resolver): Value =
        JSONArrayValue(listOfNotNull(runCatching { resolver.generate(pattern) }.getOrNull()))

    override fun parse(value: String, resolver: Resolver): Value = parsedJSONArray(value).also { matches(it, resolver).throwOnFailure() }
}

/** A JSON array with one pattern per position; a single pattern applies to every item. */
data class JSONArrayPattern(override val pattern: List<Pattern> = emptyList(), override val typeAlias: String? = null) : SequenceType {
    override val typeName: String get() = "json array"

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData !is JSONArrayValue) return mismatch("json array", sampleData)
        if (pattern.size == 1) return ListPattern(pattern.single()).matches(sampleData, resolver)
        if (sampleData.list.size != pattern.size) return Result.Failure("Expected ${pattern.size} items, actual was ${sampleData.list.size}")
        return Result.fromResults(pattern.zip(sampleData.list).mapIndexed { index, (itemPattern, item) ->
            itemPattern.matches(item, resolver).breadCrumb("[$index]")
        })
    }

    override fun generate(resolver: Resolver): Value = JSONArrayValue(pattern.map { resolver.generate(it) })

    override fun parse(value: String, resolver: Resolver): Value = parsedJSONArray(value).also { matches(it, resolver).throwOnFailure() }
}

/** A query parameter given once; its text is read as the inner pattern's type. */
data class QueryParameterScalarPattern(override val pattern: Pattern) : Pattern {
    override val typeName: String get() = pattern.typeName
    override fun matches(sampleData: Value?, resolver: Resolver): Result = pattern.matches(asTyped(pattern, sampleData, resolver), resolver)
    override fun generate(resolver: Resolver): Value = resolver.generate(pattern)
    override fun parse(value: String, resolver: Resolver): Value = pattern.parse(value, resolver)
}

/** A query parameter that may repeat; each value is matched against the single item pattern. */
data class QueryParameterArrayPattern(override val pattern: List<Pattern>, val parameterName: String = "") : Pattern {
    override val typeName: String get() = "array of ${pattern.single().typeName}"

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        val items = (sampleData as? JSONArrayValue)?.list ?: listOfNotNull(sampleData)
        val item = pattern.single()
        return Result.fromResults(items.mapIndexed { index, value -> item.matches(asTyped(item, value, resolver), resolver).breadCrumb("[$index]") })
    }

    override fun generate(resolver: Resolver): Value = JSONArrayValue(listOf(resolver.generate(pattern.single())))
}

/** Reads a string value as the pattern's own type, as query and header text must be. */
private fun asTyped(pattern: Pattern, value: Value?, resolver: Resolver): Value? =
    if (value is StringValue) runCatching { pattern.parse(value.string, resolver) }.getOrDefault(value) else value

/**
 * Makes a string matching a simple regex: literals, escapes (\s \d \w and escaped characters),
 * character classes with ranges, groups with alternatives, and the quantifiers ? * + {n} {n,m}.
 */
internal class RegexSample(private val regex: String) {
    private var index = 0

    fun sample(): String {
        index = 0
        val text = alternatives()
        if (!Regex(regex).containsMatchIn(text)) throw ContractException("Could not generate a string for regex $regex")
        return text
    }

    private fun alternatives(): String {
        val options = mutableListOf(sequence())
        while (index < regex.length && regex[index] == '|') { index++; options.add(sequence()) }
        return options.random()
    }

    private fun sequence(): String = buildString {
        while (index < regex.length && regex[index] != '|' && regex[index] != ')') {
            val atom = atom() ?: continue
            val (min, max) = quantifier()
            repeat(Random.nextInt(min, max + 1)) { append(atom()) }
        }
    }

    private fun atom(): (() -> String)? {
        val c = regex[index++]
        val chars: List<Char> = when (c) {
            '^', '$' -> return null
            '.' -> ('a'..'z').toList()
            '\\' -> escape(regex[index++])
            '[' -> charClass()
            '(' -> {
                if (regex.startsWith("?:", index)) index += 2
                val start = index
                alternatives()
                val group = regex.substring(start, index++)
                return { RegexSample(group).alternatives() }
            }
            else -> listOf(c)
        }
        return { chars.random().toString() }
    }

    private fun escape(c: Char): List<Char> = when (c) {
        's' -> listOf(' ')
        'd' -> ('0'..'9').toList()
        'w' -> ('a'..'z') + ('A'..'Z') + ('0'..'9') + '_'
        else -> listOf(c)
    }

    private fun charClass(): List<Char> {
        val chars = mutableListOf<Char>()
        while (regex[index] != ']') {
            val c = regex[index++]
            when {
                c == '\\' -> chars += escape(regex[index++])
                regex[index] == '-' && regex[index + 1] != ']' -> { chars += (c..regex[index + 1]); index += 2 }
                else -> chars += c
            }
        }
        index++
        return chars
    }

    private fun quantifier(): Pair<Int, Int> {
        if (index >= regex.length) return 1 to 1
        return when (regex[index]) {
            '?' -> { index++; 0 to 1 }
            '*' -> { index++; 0 to 5 }
            '+' -> { index++; 1 to 8 }
            '{' -> {
                val end = regex.indexOf('}', index)
                val parts = regex.substring(index + 1, end).split(",")
                index = end + 1
                val min = parts[0].trim().toInt()
                min to (parts.getOrNull(1)?.trim()?.ifEmpty { null }?.toInt() ?: if (parts.size == 1) min else min + 5)
            }
            else -> 1 to 1
        }
    }
}
