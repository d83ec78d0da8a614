/*
 * Builds the request tree of a pattern: a scalar becomes a PrimitiveRequest under its key path,
 * an AnyPattern a OneOfRequest of its options, a list its item under "[0]", and a single-key
 * object a ParameterRequest around its child. A key ending in "?" makes its node optional.
 */
package io.ralraro.arazzo.internal.dispatch

import io.ralraro.arazzo.internal.keypath.PathValues
import io.ralraro.arazzo.internal.request.tree.OneOfRequest
import io.ralraro.arazzo.internal.request.tree.ParameterRequest
import io.ralraro.arazzo.internal.request.tree.PrimitiveRequest
import io.ralraro.arazzo.internal.request.tree.Request
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.JSONArrayPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType
import io.ralraro.core.pattern.isOptional

internal class ResolutionEngine(
    override val visitor: PatternVisitor<Request, String> = PatternDispatcher()
) : PatternMatcher<Request, String> {

    fun toRequest(pattern: Pattern, resolver: Resolver, key: String = ""): Request = dispatch(pattern, ResolutionContext(resolver, key))

    override fun match(pattern: ScalarType, ctx: ResolutionContext<String>): Request =
        PrimitiveRequest(ctx.segments, pattern, isOptional(ctx.segments))

    override fun match(pattern: JSONObjectPattern, ctx: ResolutionContext<String>): Request {
        val (key, child) = pattern.pattern.entries.singleOrNull()
            ?: throw IllegalArgumentException("Cannot build a request from an object with ${pattern.pattern.size} keys at '${ctx.segments}'")
        val keyPath = if (ctx.segments.isEmpty()) key else PathValues.joinPath(ctx.segments, key)
        return ParameterRequest(keyPath, dispatch(child, ctx.copy(segments = keyPath)))
    }

    override fun match(pattern: ListPattern, ctx: ResolutionContext<String>): Request =
        dispatch(pattern.pattern, ctx.copy(segments = "${ctx.segments}[0]"))

    override fun match(pattern: JSONArrayPattern, ctx: ResolutionContext<String>): Request =
        dispatch(pattern.pattern.firstOrNull() ?: throw IllegalArgumentException("Empty array pattern at '${ctx.segments}'"), ctx.copy(segments = "${ctx.segments}[0]"))

    override fun match(pattern: AnyPattern, ctx: ResolutionContext<String>): Request =
        OneOfRequest(pattern, pattern.pattern.map { dispatch(it, ctx) }, isOptional(ctx.segments))

    override fun match(pattern: Pattern, ctx: ResolutionContext<String>): Request =
        throw IllegalArgumentException("Cannot build a request from ${pattern::class.simpleName} at '${ctx.segments}'")
}
