/*
 * Walks a pattern along a key path and reports where that path first passes through something that
 * may be absent. resolvePath parses the path into KeyPath segments and keeps their single iterator
 * in the ResolutionContext. Each object, list or array step consumes one segment and re-enters
 * dispatch for the child, so PatternDispatcher picks the next overload. The result is the
 * pathSoFar of an optional key or index, or null when nothing optional was met, and a path that
 * does not fit the pattern's shape throws.
 */
package io.ralraro.arazzo.internal.dispatch

import io.ralraro.arazzo.internal.keypath.KeyPath
import io.ralraro.core.Resolver
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.JSONArrayPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType
import io.ralraro.core.pattern.withoutOptionality

internal class PathResolver(
    override val visitor: PatternVisitor<String?, Iterator<KeyPath>> = PatternDispatcher()
) : PatternMatcher<String?, Iterator<KeyPath>> {

    fun resolvePath(pattern: Pattern, resolver: Resolver, path: String): String? {
        val iterator = KeyPath.parse(path).iterator()
        val ctx = ResolutionContext(resolver, iterator)
        return dispatch(pattern, ctx)
    }

    override fun match(pattern: ScalarType, ctx: ResolutionContext<Iterator<KeyPath>>): String? {
        return resolveScalar(pattern, ctx)
    }

    override fun match(pattern: JSONObjectPattern, ctx: ResolutionContext<Iterator<KeyPath>>): String? {
        return resolveJsonObject(pattern, ctx)
    }

    override fun match(pattern: ListPattern, ctx: ResolutionContext<Iterator<KeyPath>>): String? {
        return resolveList(pattern, ctx)
    }

    override fun match(pattern: JSONArrayPattern, ctx: ResolutionContext<Iterator<KeyPath>>): String? {
        return resolveJsonArray(pattern, ctx)
    }

    override fun match(pattern: AnyPattern, ctx: ResolutionContext<Iterator<KeyPath>>): String? {
        return resolveAny(pattern, ctx)
    }

    override fun match(pattern: Pattern, ctx: ResolutionContext<Iterator<KeyPath>>): String? {
        return resolveGeneric(pattern, ctx)
    }

    fun resolveScalar(pattern: ScalarType, ctx: ResolutionContext<Iterator<KeyPath>>): String? {
        // A scalar must end the path; returning null tells the caller that nothing optional lies
        // at or below this point.
        if (ctx.segments.hasNext()) throw IllegalArgumentException("Unexpected path segment at scalar: '${ctx.segments.next()}'")
        return null
    }

    fun resolveJsonObject(
        pattern: JSONObjectPattern, ctx: ResolutionContext<Iterator<KeyPath>>
    ): String? {
        val iterator = ctx.segments
        if (!iterator.hasNext()) error("Unexpected end of path")
        val segment = iterator.next()
        if (segment !is KeyPath.NamedSegment) {
            error("Unexpected path segment at: '${segment.pathSoFar}', expected: ${KeyPath.NamedSegment::class.simpleName} got ${segment::class.simpleName}")
        } else if (pattern.pattern.containsKey(segment.key)) {
            val subPattern = pattern.pattern.getValue(segment.key)
            return dispatch(subPattern, ctx)
        } else if (pattern.pattern.containsKey(optionalKey(segment.key))) {
            return segment.pathSoFar
        } else {
            throw IllegalArgumentException("Key not found: ${segment.key}")
        }
    }

    fun resolveList(
        pattern: ListPattern, ctx: ResolutionContext<Iterator<KeyPath>>
    ): String {
        val iterator = ctx.segments
        if (!iterator.hasNext()) error("Unexpected end of path")
        val segment = iterator.next()
        if (segment !is KeyPath.IndexSegment) {
            error("Unexpected path segment at: '${segment.pathSoFar}', expected: ${KeyPath.IndexSegment::class.simpleName} got ${segment::class.simpleName}")
        } else {
            // A null from the item means nothing optional lies below, so the index segment itself
            // is reported, because list items may be absent; a non-null inner path takes
            // precedence.
            return dispatch(pattern.pattern, ctx) ?: segment.pathSoFar
        }
    }

    fun resolveJsonArray(
        pattern: JSONArrayPattern, ctx: ResolutionContext<Iterator<KeyPath>>
    ): String {
        val iterator = ctx.segments
        if (!iterator.hasNext()) error("Unexpected end of path")
        val segment = iterator.next()
        if (segment !is KeyPath.IndexSegment) {
            error("Unexpected path segment at: '${segment.pathSoFar}', expected: ${KeyPath.IndexSegment::class.simpleName} got ${segment::class.simpleName}")
        } else {
            // Arrays with fixed positions pick their item pattern by the segment's index.
            val itemPattern = pattern.pattern.getOrNull(segment.index) ?: error("Index out of bounds: ${segment.index}")
            return dispatch(itemPattern, ctx) ?: segment.pathSoFar
        }
    }

    fun resolveAny(pattern: AnyPattern, ctx: ResolutionContext<Iterator<KeyPath>>): String? {
        // Alternatives are tried in order, each on its own copy of the remaining segments, and the
        // first one that returns without throwing wins, even when it returns null; each failure is
        // logged at debug level.
        val remaining = ctx.segments.asSequence().toList()
        for (p in pattern.pattern) {
            try {
                return dispatch(p, ctx.copy(segments = remaining.iterator()))
            } catch (e: Throwable) {
                logger.debug(e)
            }
        }
        throw IllegalArgumentException("Cant find any pattern matching the provided path")
    }

    fun resolveGeneric(pattern: Pattern, ctx: ResolutionContext<Iterator<KeyPath>>): String? {
        // Also reached through the dispatcher's fallback whenever a dispatch returns null; the
        // path is then fully consumed, so null is returned again.
        if (!ctx.segments.hasNext()) return null
        throw IllegalArgumentException("Unexpected generic pattern: ${pattern::class.simpleName}, can't process")
    }

    private fun optionalKey(key: String): String = "${withoutOptionality(key)}?"
}
