/*
 * Finds the pattern at a key path inside a pattern, as PathResolver walks it: each object, list or
 * array level takes one segment (an object key matches with or without its "?"), AnyPattern
 * options are tried in order, and when the segments run out the pattern reached is returned. A
 * path that does not fit the pattern's shape throws.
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

class PatternResolver(
    override val visitor: PatternVisitor<Pattern, Iterator<KeyPath>> = PatternDispatcher()
) : PatternMatcher<Pattern, Iterator<KeyPath>> {

    /** With "body.id" on {header: {...}, body: {id?: number}} the result is the number pattern. */
    fun resolvePattern(pattern: Pattern, resolver: Resolver, path: String): Pattern =
        dispatch(pattern, ResolutionContext(resolver, KeyPath.parse(path).iterator()))

    override fun match(pattern: ScalarType, ctx: ResolutionContext<Iterator<KeyPath>>): Pattern {
        if (ctx.segments.hasNext()) throw IllegalArgumentException("Unexpected path segment at scalar: '${ctx.segments.next()}'")
        return pattern
    }

    override fun match(pattern: JSONObjectPattern, ctx: ResolutionContext<Iterator<KeyPath>>): Pattern {
        if (!ctx.segments.hasNext()) return pattern
        val segment = next<KeyPath.NamedSegment>(ctx)
        val child = pattern.pattern[segment.key] ?: pattern.pattern["${segment.key}?"] ?: throw IllegalArgumentException("Key not found: ${segment.key}")
        return dispatch(child, ctx)
    }

    override fun match(pattern: ListPattern, ctx: ResolutionContext<Iterator<KeyPath>>): Pattern {
        if (!ctx.segments.hasNext()) return pattern
        next<KeyPath.IndexSegment>(ctx)
        return dispatch(pattern.pattern, ctx)
    }

    override fun match(pattern: JSONArrayPattern, ctx: ResolutionContext<Iterator<KeyPath>>): Pattern {
        if (!ctx.segments.hasNext()) return pattern
        val segment = next<KeyPath.IndexSegment>(ctx)
        val item = pattern.pattern.getOrNull(segment.index) ?: error("Index out of bounds: ${segment.index}")
        return dispatch(item, ctx)
    }

    /**
     * Each option walks the remaining segments from the same point, so they are copied per option.
     */
    override fun match(pattern: AnyPattern, ctx: ResolutionContext<Iterator<KeyPath>>): Pattern {
        if (!ctx.segments.hasNext()) return pattern
        val remaining = ctx.segments.asSequence().toList()
        for (option in pattern.pattern) {
            try {
                return dispatch(option, ctx.copy(segments = remaining.iterator()))
            } catch (e: Throwable) {
                logger.debug(e)
            }
        }
        throw IllegalArgumentException("Cant find any pattern matching the provided path")
    }

    override fun match(pattern: Pattern, ctx: ResolutionContext<Iterator<KeyPath>>): Pattern {
        if (!ctx.segments.hasNext()) return pattern
        throw IllegalArgumentException("Unexpected generic pattern: ${pattern::class.simpleName}, can't process")
    }

    private inline fun <reified S : KeyPath> next(ctx: ResolutionContext<Iterator<KeyPath>>): S =
        when (val segment = ctx.segments.next()) {
            is S -> segment
            else -> error("Unexpected path segment: '${segment.pathSoFar}', expected: ${S::class.simpleName} got ${segment::class.simpleName}")
        }
}
