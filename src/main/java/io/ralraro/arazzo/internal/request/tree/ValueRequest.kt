/*
 * Leaf node for a list, a fixed array or any other pattern that is neither scalar, object nor
 * alternative. Like PrimitiveRequest it resolves against an entry whose last key segment equals
 * its own, ignoring case, and whose generated value its pattern accepts.
 */
package io.ralraro.arazzo.internal.request.tree

import io.ralraro.arazzo.internal.keypath.PathValues
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.withoutOptionality

internal data class ValueRequest(
    val key: String,
    val pattern: Pattern,
    override val isOptional: Boolean,
) : Request {
    private val normalizedKey = PathValues.lastSegment(withoutOptionality(key))
    override fun asPattern(): Pattern = pattern

    override fun resolve(taskEntry: PatternEntry, resolver: Resolver): Resolution =
        if (normalizedKey.equals(PathValues.lastSegment(taskEntry.key), ignoreCase = true) && matchesGenerated(taskEntry, resolver))
            Resolution.Resolved.resolve(this, taskEntry)
        else Resolution.Unresolved(this)

    override fun patternFor(resolver: Resolver): Pattern = pattern

    override fun forceResolve(keyPath: String): ResolvedRequest =
        ResolvedRequest(pattern, isOptional, PathValues.joinPath(keyPath, withoutOptionality(key)), emptyList())

    override fun weight(): Int = 1
}
