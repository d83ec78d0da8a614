/*
 * Builds the request tree of a pattern: a scalar becomes a PrimitiveRequest under its key path,
 * an AnyPattern a OneOfRequest of its options, and an object an ObjectRequest whose fields are
 * ParameterRequests under their key paths. A query parameter is built from the pattern it wraps,
 * and a list, a fixed array or any other pattern becomes a ValueRequest leaf. A key ending in "?"
 * makes its node optional.
 */
package io.ralraro.arazzo.internal.dispatch

import io.ralraro.arazzo.internal.keypath.PathValues
import io.ralraro.arazzo.internal.request.tree.ObjectRequest
import io.ralraro.arazzo.internal.request.tree.OneOfRequest
import io.ralraro.arazzo.internal.request.tree.ParameterRequest
import io.ralraro.arazzo.internal.request.tree.PrimitiveRequest
import io.ralraro.arazzo.internal.request.tree.Request
import io.ralraro.arazzo.internal.request.tree.ValueRequest
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.JSONArrayPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.QueryParameterScalarPattern
import io.ralraro.core.pattern.ScalarType
import io.ralraro.core.pattern.isOptional
import io.ralraro.core.pattern.withoutOptionality

internal class ResolutionEngine(
    override val visitor: PatternVisitor<Request, String> = PatternDispatcher()
) : PatternMatcher<Request, String> {

    fun toRequest(pattern: Pattern, resolver: Resolver, key: String = ""): Request = dispatch(pattern, ResolutionContext(resolver, key))

    override fun match(pattern: ScalarType, ctx: ResolutionContext<String>): Request =
        PrimitiveRequest(ctx.segments, pattern, isOptional(ctx.segments))

    override fun match(pattern: JSONObjectPattern, ctx: ResolutionContext<String>): Request =
        ObjectRequest(pattern, pattern.pattern.mapValues { (key, child) ->
            val keyPath = PathValues.joinPath(withoutOptionality(ctx.segments), key)
            ParameterRequest(keyPath, dispatch(child, ctx.copy(segments = keyPath)))
        }, isOptional(ctx.segments))

    override fun match(pattern: ListPattern, ctx: ResolutionContext<String>): Request = leaf(pattern, ctx)

    override fun match(pattern: JSONArrayPattern, ctx: ResolutionContext<String>): Request = leaf(pattern, ctx)

    override fun match(pattern: AnyPattern, ctx: ResolutionContext<String>): Request =
        OneOfRequest(pattern, pattern.pattern.map { dispatch(it, ctx) }, isOptional(ctx.segments))

    override fun match(pattern: Pattern, ctx: ResolutionContext<String>): Request = when (pattern) {
        is QueryParameterScalarPattern -> dispatch(pattern.pattern, ctx)
        else -> leaf(pattern, ctx)
    }

    private fun leaf(pattern: Pattern, ctx: ResolutionContext<String>): Request =
        ValueRequest(ctx.segments, pattern, isOptional(ctx.segments))
}
