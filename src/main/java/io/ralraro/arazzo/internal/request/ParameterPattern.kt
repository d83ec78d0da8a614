/*
 * Pairs a parameter name with a Pattern and forwards every Pattern operation to that wrapped
 * pattern, so matching, generation and type comparison behave exactly as the delegate's do. The
 * companion factory maps an OpenAPI security scheme to the header or query parameter it expects.
 * Bearer and basic auth both become an Authorization pattern with a prefix regex, and API keys
 * become a free string under the scheme's own name. The name takes no part in any Pattern method
 * here; it only travels alongside the delegate and counts in the data class's equality.
 */
package io.ralraro.arazzo.internal.request

import io.ralraro.conversions.APIKeyInHeaderSecurityScheme
import io.ralraro.conversions.APIKeyInQueryParamSecurityScheme
import io.ralraro.conversions.BasicAuthSecurityScheme
import io.ralraro.conversions.BearerSecurityScheme
import io.ralraro.conversions.OpenAPISecurityScheme
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.Substitution
import io.ralraro.core.pattern.ConsumeResult
import io.ralraro.core.pattern.PairOfTypes
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.Row
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.pattern.config.NegativePatternConfiguration
import io.ralraro.core.value.Value

data class ParameterPattern(val name: String, override val delegate: Pattern) : PatternProvider, Pattern by delegate {
    companion object factory {
        // Builds the named header or query parameter pattern that a security scheme expects
        fun create(scheme: OpenAPISecurityScheme): ParameterPattern {
            // Only the four listed scheme types are accepted; any other OpenAPISecurityScheme
            // throws IllegalArgumentException, so callers must handle that case.
            return when (scheme) {
                is BearerSecurityScheme -> {
                    // The regex needs the literal word Bearer, one whitespace character, then one
                    // or more letters, digits, hyphens, underscores or dots: "Bearer abc.def-1"
                    // matches, while "Bearer abc=" or "bearer abc" does not.
                    ParameterPattern("Authorization", StringPattern(regex = "^Bearer\\s[a-zA-Z0-9\\-_\\.]+\$"))
                }
                is BasicAuthSecurityScheme -> {
                    // The bearer rule's shape with a Basic prefix, also taking base64's "+", "/"
                    // and "=", so "Basic dXNlcjpwYXNzd29yZA==" matches and a value without that
                    // exact prefix fails.
                    ParameterPattern("Authorization", StringPattern(regex = "^Basic\\s[a-zA-Z0-9\\-_\\.+/=]+\$"))
                }
                is APIKeyInHeaderSecurityScheme -> ParameterPattern(scheme.name, StringPattern())
                is APIKeyInQueryParamSecurityScheme -> ParameterPattern(scheme.name, StringPattern())
                else -> throw IllegalArgumentException("Unsupported security scheme: $scheme")
            }
        }
    }

    /**
     * Every override below passes its arguments unchanged to delegate and returns its result,
     * which matches what Pattern by delegate would supply anyway.
     */
    override fun addTypeAliasesToConcretePattern(concretePattern: Pattern, resolver: Resolver, typeAlias: String?): Pattern {
        return delegate.addTypeAliasesToConcretePattern(concretePattern, resolver, typeAlias)
    }

    override fun eliminateOptionalKey(value: Value, resolver: Resolver): Value {
        return delegate.eliminateOptionalKey(value, resolver)
    }

    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result {
        return delegate.encompasses(otherPattern, thisResolver, otherResolver, typeStack)
    }

    override fun encompasses(others: List<Pattern>, thisResolver: Resolver, otherResolver: Resolver, lengthError: String, typeStack: Set<PairOfTypes>): ConsumeResult<Pattern, Pattern> {
        return delegate.encompasses(others, thisResolver, otherResolver, lengthError, typeStack)
    }

    override fun fillInTheBlanks(value: Value, resolver: Resolver, removeExtraKeys: Boolean): ReturnValue<Value> {
        return delegate.fillInTheBlanks(value, resolver, removeExtraKeys)
    }

    override fun fitsWithin(otherPatterns: List<Pattern>, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result {
        return delegate.fitsWithin(otherPatterns, thisResolver, otherResolver, typeStack)
    }

    override fun fixValue(value: Value, resolver: Resolver): Value {
        return delegate.fixValue(value, resolver)
    }

    override fun generate(resolver: Resolver): Value {
        return delegate.generate(resolver)
    }

    override fun generateWithAll(resolver: Resolver): Value {
        return delegate.generateWithAll(resolver)
    }

    override fun getTemplateTypes(key: String, value: Value, resolver: Resolver): ReturnValue<Map<String, Pattern>> {
        return delegate.getTemplateTypes(key, value, resolver)
    }

    override fun listOf(valueList: List<Value>, resolver: Resolver): Value {
        return delegate.listOf(valueList, resolver)
    }

    /**
     * Only the value is checked; the parameter name is never compared with anything.
     */
    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        return delegate.matches(sampleData, resolver)
    }

    override fun matches(sampleData: List<Value>, resolver: Resolver): ConsumeResult<Value, Value> {
        return delegate.matches(sampleData, resolver)
    }

    /**
     * Derived patterns come straight from delegate and are not rewrapped, so they carry no
     * parameter name; the same holds for newBasedOn, parseToType and toNullable.
     */
    override fun negativeBasedOn(row: Row, resolver: Resolver, config: NegativePatternConfiguration): Sequence<ReturnValue<Pattern>> {
        return delegate.negativeBasedOn(row, resolver, config)
    }

    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> {
        return delegate.newBasedOn(resolver)
    }

    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> {
        return delegate.newBasedOn(row, resolver)
    }

    override fun parse(value: String, resolver: Resolver): Value {
        return delegate.parse(value, resolver)
    }

    override fun parseToType(valueString: String, resolver: Resolver): Pattern {
        return delegate.parseToType(valueString, resolver)
    }

    override fun patternSet(resolver: Resolver): List<Pattern> {
        return delegate.patternSet(resolver)
    }

    override fun resolveSubstitutions(substitution: Substitution, value: Value, resolver: Resolver, key: String?): ReturnValue<Value> {
        return delegate.resolveSubstitutions(substitution, value, resolver, key)
    }

    override fun toNullable(defaultValue: String?): Pattern {
        return delegate.toNullable(defaultValue)
    }

    /**
     * These properties also come from delegate, so typeName reports the wrapped type rather than
     * the parameter name.
     */
    override val pattern: Any
        get() = delegate.pattern

    override val typeAlias: String?
        get() = delegate.typeAlias

    override val typeName: String
        get() = delegate.typeName

}
