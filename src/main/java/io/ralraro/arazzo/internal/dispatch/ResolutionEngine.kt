/*
 * Builds the request tree for a pattern. Scalars become PrimitiveRequest leaves, alternatives a
 * OneOfRequest, objects an ObjectRequest whose fields are ParameterRequests under their key path,
 * and lists or any other pattern a ValueRequest leaf. Query parameter wrappers and custom providers
 * are built from the pattern they wrap. The context carries the key path of the pattern being
 * visited, so every leaf knows the name it resolves and is forced by.
 */
package io.ralraro.arazzo.internal.dispatch

import io.ralraro.arazzo.internal.keypath.PathValues
import io.ralraro.arazzo.internal.request.PatternProvider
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
    override val visitor: PatternVisitor<Request, String>
) : PatternMatcher<Request, String> {

    fun toRequest(pattern: Pattern, resolver: Resolver, key: String = ""): Request =
        dispatch(pattern, ResolutionContext(resolver, key))

    override fun match(pattern: ScalarType, ctx: ResolutionContext<String>): Request =
        PrimitiveRequest(ctx.segments, pattern, isOptional(ctx.segments))

    override fun match(pattern: JSONObjectPattern, ctx: ResolutionContext<String>): Request =
        ObjectRequest(pattern, pattern.pattern.mapValues { (key, child) ->
            val path = PathValues.joinPath(withoutOptionality(ctx.segments), key)
            ParameterRequest(path, dispatch(child, ResolutionContext(ctx.resolver, path)))
        }, isOptional(ctx.segments))

    override fun match(pattern: ListPattern, ctx: ResolutionContext<String>): Request = leaf(pattern, ctx)

    override fun match(pattern: JSONArrayPattern, ctx: ResolutionContext<String>): Request = leaf(pattern, ctx)

    override fun match(pattern: AnyPattern, ctx: ResolutionContext<String>): Request =
        OneOfRequest(pattern, pattern.pattern.map { dispatch(it, ctx) }, isOptional(ctx.segments))

    override fun match(pattern: Pattern, ctx: ResolutionContext<String>): Request = when (pattern) {
        is QueryParameterScalarPattern -> dispatch(pattern.pattern, ctx)
        else -> leaf(pattern, ctx)
    }

    override fun matchCustom(pattern: PatternProvider, ctx: ResolutionContext<String>): Request =
        dispatch(pattern.delegate, ctx)

    private fun leaf(pattern: Pattern, ctx: ResolutionContext<String>): Request =
        ValueRequest(ctx.segments, pattern, isOptional(ctx.segments))
}
