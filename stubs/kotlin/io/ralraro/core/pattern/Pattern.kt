// Stand-in for the io.ralraro.core library (not available): the Pattern contract, matching values and generating them.
package io.ralraro.core.pattern

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.Substitution
import io.ralraro.core.pattern.config.NegativePatternConfiguration
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.Value

/**
 * A type of value. Only matches, generate, pattern and typeName are needed by a kind; the rest
 * have defaults built on those.
 */
interface Pattern {
    fun matches(sampleData: Value?, resolver: Resolver): Result

    fun generate(resolver: Resolver): Value

    val pattern: Any

    val typeAlias: String? get() = null

    val typeName: String

    fun generateWithAll(resolver: Resolver): Value = generate(resolver)

    fun newBasedOn(resolver: Resolver): Sequence<Pattern> = sequenceOf(this)

    fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> = sequenceOf(HasValue(this))

    fun negativeBasedOn(row: Row, resolver: Resolver, config: NegativePatternConfiguration): Sequence<ReturnValue<Pattern>> = emptySequence()

    /** Reads a value of this type from text, failing when the text does not give one. */
    fun parse(value: String, resolver: Resolver): Value =
        parsedValue(value).also { matches(it, resolver).throwOnFailure() }

    fun parseToType(valueString: String, resolver: Resolver): Pattern = ExactValuePattern(parse(valueString, resolver))

    fun patternSet(resolver: Resolver): List<Pattern> = kotlin.collections.listOf(this)

    fun matches(sampleData: List<Value>, resolver: Resolver): ConsumeResult<Value, Value> =
        if (sampleData.isEmpty()) ConsumeResult(Result.Failure("No data found. There should have been at least one value."), sampleData)
        else ConsumeResult(matches(sampleData.first(), resolver), sampleData.drop(1))

    /** Whether every value of otherPattern is a value of this one, judged by a generated sample. */
    fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result =
        if (otherPattern == this) Result.Success()
        else matches(runCatching { otherResolver.generate(otherPattern) }.getOrElse { return Result.Failure(it.message ?: "") }, thisResolver)

    fun encompasses(others: List<Pattern>, thisResolver: Resolver, otherResolver: Resolver, lengthError: String, typeStack: Set<PairOfTypes>): ConsumeResult<Pattern, Pattern> =
        if (others.isEmpty()) ConsumeResult(Result.Failure(lengthError), others)
        else ConsumeResult(encompasses(others.first(), thisResolver, otherResolver, typeStack), others.drop(1))

    fun fitsWithin(otherPatterns: List<Pattern>, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result {
        val results = otherPatterns.map { it.encompasses(this, otherResolver, thisResolver, typeStack) }
        return if (results.any { it.isSuccess() }) Result.Success() else Result.fromResults(results)
    }

    fun fillInTheBlanks(value: Value, resolver: Resolver, removeExtraKeys: Boolean): ReturnValue<Value> =
        matches(value, resolver).toReturnValue(value)

    /** The value when it matches, otherwise a generated one. */
    fun fixValue(value: Value, resolver: Resolver): Value = if (matches(value, resolver).isSuccess()) value else resolver.generate(this)

    fun eliminateOptionalKey(value: Value, resolver: Resolver): Value = value

    fun addTypeAliasesToConcretePattern(concretePattern: Pattern, resolver: Resolver, typeAlias: String?): Pattern = concretePattern

    fun getTemplateTypes(key: String, value: Value, resolver: Resolver): ReturnValue<Map<String, Pattern>> = HasValue(emptyMap())

    fun listOf(valueList: List<Value>, resolver: Resolver): Value = JSONArrayValue(valueList)

    fun resolveSubstitutions(substitution: Substitution, value: Value, resolver: Resolver, key: String?): ReturnValue<Value> =
        substitution.substitute(value).let { substituted -> matches(substituted, resolver).breadCrumb(key ?: "").toReturnValue(substituted) }

    fun toNullable(defaultValue: String?): Pattern = AnyPattern(kotlin.collections.listOf(NullPattern, this))
}

/** A pattern for a single scalar: string, number, boolean or null. */
interface ScalarType : Pattern

/** A pattern for a JSON array. */
interface SequenceType : Pattern

class ContractException(
    val errorMessage: String = "",
    val breadCrumb: String = "",
    exceptionCause: Throwable? = null,
) : Exception(Result.Failure(errorMessage, breadCrumb).reportString(), exceptionCause) {
    fun failure(): Result.Failure = Result.Failure(errorMessage, breadCrumb)
}

/** What a pattern makes of a value: the value itself, or why not. */
sealed interface ReturnValue<T>

data class HasValue<T>(val value: T) : ReturnValue<T>

data class HasFailure<T>(val failure: Result.Failure) : ReturnValue<T>

fun <T> Result.toReturnValue(value: T): ReturnValue<T> = when (this) {
    is Result.Success -> HasValue(value)
    is Result.Failure -> HasFailure(this)
}

/** Result of matching the head of a list, with the items left over. */
data class ConsumeResult<T, U>(val result: Result, val remainder: List<T> = emptyList())

/** One row of example data: column names and their values. */
data class Row(val columnNames: List<String> = emptyList(), val values: List<String> = emptyList()) {
    fun containsField(key: String): Boolean = key in columnNames
    fun getField(key: String): String = values[columnNames.indexOf(key)]
}

/** Two type aliases being compared, kept to stop recursive comparisons. */
data class PairOfTypes(val typeAlias1: String?, val typeAlias2: String?)

/** Decides which keys of an object value its pattern did not expect. */
interface UnexpectedKeyCheck {
    fun unexpectedKeys(patternKeys: Set<String>, valueKeys: Set<String>): List<String>
}

object ValidateUnexpectedKeys : UnexpectedKeyCheck {
    override fun unexpectedKeys(patternKeys: Set<String>, valueKeys: Set<String>): List<String> =
        valueKeys.filter { it !in patternKeys.map(::withoutOptionality) }
}

object IgnoreUnexpectedKeys : UnexpectedKeyCheck {
    override fun unexpectedKeys(patternKeys: Set<String>, valueKeys: Set<String>): List<String> = emptyList()
}
