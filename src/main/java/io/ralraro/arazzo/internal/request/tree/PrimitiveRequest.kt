/*
 * Leaf node for a scalar pattern. It resolves only against a scalar entry whose generated value
 * its pattern accepts and whose last key segment equals its own, ignoring case. Forcing it yields
 * a ResolvedRequest keyed under the given path with no nested paths.
 */
package io.ralraro.arazzo.internal.request.tree

import io.ralraro.arazzo.internal.keypath.PathValues
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType
import io.ralraro.core.pattern.withoutOptionality

internal data class PrimitiveRequest(
    val key: String,
    val pattern: ScalarType,
    override val isOptional: Boolean,
) : Request {
    /**
     * Computed once and compared only with the last segment of the entry key, so parent path
     * prefixes never affect a match.
     */
    private val normalizedKey = PathValues.lastSegment(withoutOptionality(key))
    override fun asPattern(): Pattern = pattern

    override fun resolve(taskEntry: PatternEntry, resolver: Resolver): Resolution {
        if (taskEntry.pattern !is ScalarType) return Resolution.Unresolved(this)
        if (!matchesGenerated(taskEntry, resolver)) return Resolution.Unresolved(this)
        if (!keyMatches(taskEntry)) return Resolution.Unresolved(this)
        return Resolution.Resolved.resolve(this, taskEntry)
    }

    override fun patternFor(resolver: Resolver): Pattern = pattern

    override fun forceResolve(keyPath: String): ResolvedRequest {
        return ResolvedRequest(
            pattern = pattern,
            isOptional = isOptional,
            resolution = PathValues.joinPath(keyPath, withoutOptionality(key)),
            entries = emptyList(),
        )
    }

    /**
     * Fixed at 1 for every leaf. One-of parents rank and combine child weights starting from this
     * base.
     */
    override fun weight(): Int = 1

    private fun keyMatches(taskEntry: PatternEntry): Boolean {
        return normalizedKey.equals(PathValues.lastSegment(taskEntry.key), ignoreCase = true)
    }
}
