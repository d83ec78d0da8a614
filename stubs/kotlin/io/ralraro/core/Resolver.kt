// Stand-in for the io.ralraro.core library (not available): named patterns, dictionary and generation settings shared by matching and generation.
package io.ralraro.core

import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType
import io.ralraro.core.pattern.UnexpectedKeyCheck
import io.ralraro.core.pattern.ValidateUnexpectedKeys
import io.ralraro.core.value.Value
import java.util.ServiceLoader

data class Resolver(
    /** Named patterns keyed with delimiters, e.g. "(Pet)". */
    val newPatterns: Map<String, Pattern> = emptyMap(),
    val dictionary: Dictionary = Dictionary.empty(),
    /** Dotted key path of the value being generated, e.g. "body.id"; used for dictionary and string look-ups. */
    val dictionaryLookupPath: String = "",
    val unexpectedKeyCheck: UnexpectedKeyCheck = ValidateUnexpectedKeys,
    /** Aliases being resolved on the current branch, to stop recursive types. */
    val cyclePreventionStack: List<String> = emptyList(),
) {
    fun getPattern(patternName: String): Pattern =
        newPatterns[patternName] ?: throw ContractException("Pattern $patternName is not defined")

    fun withUnexpectedKeyCheck(unexpectedKeyCheck: UnexpectedKeyCheck): Resolver = copy(unexpectedKeyCheck = unexpectedKeyCheck)

    /** The dictionary value for the current look-up path when the pattern accepts it, else a generated value. */
    fun generate(pattern: Pattern): Value =
        dictionary.lookup(dictionaryLookupPath)?.takeIf { pattern.matches(it, this).isSuccess() } ?: pattern.generate(this)

    /** Same resolver, pointing at a child key of the current look-up path. */
    fun forKey(key: String): Resolver =
        copy(dictionaryLookupPath = if (dictionaryLookupPath.isEmpty()) key else "$dictionaryLookupPath.$key")

    /**
     * Runs the block with the pattern's alias on the stack. Entering an alias already on the stack
     * is a cycle: it gives null when returnNullOnCycle is set, otherwise a ContractException.
     */
    fun <T> withCyclePrevention(pattern: Pattern, returnNullOnCycle: Boolean = false, toResult: (Resolver) -> T): T? {
        val alias = (pattern as? DeferredPattern)?.typeAlias ?: return toResult(this)
        if (alias in cyclePreventionStack) {
            if (returnNullOnCycle) return null
            throw ContractException("Invalid pattern cycle: ${(cyclePreventionStack + alias).joinToString(" -> ")}")
        }
        return toResult(copy(cyclePreventionStack = cyclePreventionStack + alias))
    }

    /** A string from the registered StringProvider for this path, if one is registered and answers. */
    fun providedString(pattern: ScalarType): String? =
        stringProvider?.getFor(pattern, this, dictionaryLookupPath.split(".").filter { it.isNotEmpty() })

    private companion object {
        val stringProvider: StringProvider? by lazy {
            ServiceLoader.load(StringProvider::class.java).firstOrNull()
        }
    }
}
