/*
 * Wraps a child request under a parameter key and delegates resolution, forcing, example values,
 * weight and matching to that child. The only difference is the pattern it reports, which nests
 * the child's pattern in an object keyed by the last segment of the key.
 */
package io.ralraro.arazzo.internal.request.tree

import io.ralraro.arazzo.internal.keypath.PathValues
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern

internal data class ParameterRequest(
    val key: String,
    val request: Request,
): Request {
    override fun asPattern(): Pattern = request.asPattern()

    override val isOptional: Boolean
        get() = request.isOptional

    override fun resolve(taskEntry: PatternEntry, resolver: Resolver): Resolution {
        // A partial child result is rewrapped so the parameter key survives, while a resolved
        // result passes through unchanged.
        return when (val resolution = request.resolve(taskEntry, resolver)) {
            is Resolution.Resolved -> resolution
            is Resolution.PartiallyResolved -> Resolution.PartiallyResolved(copy(request = resolution.remaining))
            else -> Resolution.Unresolved(this)
        }
    }

    override fun patternFor(resolver: Resolver): Pattern? {
        val pattern = request.patternFor(resolver) ?: return null
        val segment = PathValues.lastSegment(key)
        return JSONObjectPattern(mapOf(segment to pattern))
    }

    /**
     * The key path is passed on unchanged, and this node's key is not added to it.
     */
    override fun forceResolve(keyPath: String): ResolvedRequest {
        return request.forceResolve(keyPath)
    }

    override fun exampleValue(resolver: Resolver): Any? = request.exampleValue(resolver)

    override fun weight(): Int = request.weight()

    override fun matchesGenerated(taskEntry: PatternEntry, resolver: Resolver): Boolean =
        request.matchesGenerated(taskEntry, resolver)
}
