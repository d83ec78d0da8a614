/*
 * Routes a pattern to the matching overload of a PatternMatcher, which does the work and fixes the
 * result type T, while U carries the caller's traversal state. Each call runs inside the
 * resolver's cycle prevention. Deferred references are resolved one hop and routed again until a
 * concrete pattern is reached. The typed helpers let the smart-cast pattern select the matcher's
 * specific overload rather than the generic one.
 */
package io.ralraro.arazzo.internal.dispatch

import io.ralraro.arazzo.internal.request.PatternProvider
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.JSONArrayPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType
import io.ralraro.core.pattern.resolvedHop

class PatternDispatcher<T, U : Any> : PatternVisitor<T, U> {
    override fun dispatch(
        matcher: PatternMatcher<T, U>,
        pattern: Pattern,
        ctx: ResolutionContext<U>
    ): T {
        // When the guarded call yields null, the matcher's generic match(Pattern) runs with the
        // original context; since T may itself be nullable, a null result from a matcher also
        // lands here.
        return ctx.resolver.withCyclePrevention(pattern, true) {
            dispatchPattern(ctx, pattern, matcher, it)
        } ?: matcher.match(pattern, ctx)
    }

    private fun dispatchPattern(
        ctx: ResolutionContext<U>,
        pattern: Pattern,
        matcher: PatternMatcher<T, U>,
        resolver: Resolver
    ): T {
        // The resolver handed to the block replaces the context's, so nested dispatches work with
        // that resolver.
        val resolvedCtx = ctx.withResolver(resolver)
        // Branch order matters: DeferredPattern is unwrapped first, and a pattern that is both a
        // ScalarType and a PatternProvider goes to the scalar overload.
        return when (pattern) {
            is DeferredPattern -> dispatchDeferred(pattern, matcher, resolvedCtx)
            is AnyPattern -> dispatchAny(pattern, matcher, resolvedCtx)
            is JSONObjectPattern -> dispatchJsonObject(pattern, matcher, resolvedCtx)
            is JSONArrayPattern -> dispatchJsonArray(pattern, matcher, resolvedCtx)
            is ListPattern -> dispatchList(pattern, matcher, resolvedCtx)
            is ScalarType -> dispatchScalar(pattern, matcher, resolvedCtx)
            is PatternProvider -> dispatchCustom(pattern, matcher, resolvedCtx)
            else -> matcher.match(pattern, resolvedCtx)
        }
    }

    private fun dispatchScalar(
        pattern: ScalarType,
        matcher: PatternMatcher<T, U>,
        ctx: ResolutionContext<U>
    ): T {
        return matcher.match(pattern, ctx)
    }

    private fun dispatchDeferred(
        pattern: DeferredPattern,
        matcher: PatternMatcher<T, U>,
        ctx: ResolutionContext<U>
    ): T {
        // Re-enters dispatch rather than calling the matcher, so the resolved pattern is routed by
        // its own type and guarded again.
        return dispatch(matcher, resolvedHop(pattern, ctx.resolver), ctx)
    }

    private fun dispatchJsonObject(
        pattern: JSONObjectPattern,
        matcher: PatternMatcher<T, U>,
        ctx: ResolutionContext<U>
    ): T {
        return matcher.match(pattern, ctx)
    }

    private fun dispatchJsonArray(
        pattern: JSONArrayPattern,
        matcher: PatternMatcher<T, U>,
        ctx: ResolutionContext<U>
    ): T {
        return matcher.match(pattern, ctx)
    }

    private fun dispatchList(
        pattern: ListPattern,
        matcher: PatternMatcher<T, U>,
        ctx: ResolutionContext<U>
    ): T {
        return matcher.match(pattern, ctx)
    }

    private fun dispatchAny(
        pattern: AnyPattern,
        matcher: PatternMatcher<T, U>,
        ctx: ResolutionContext<U>
    ): T {
        return matcher.match(pattern, ctx)
    }

    private fun dispatchCustom(
        pattern: PatternProvider,
        matcher: PatternMatcher<T, U>,
        ctx: ResolutionContext<U>
    ): T {
        // Custom providers go to matchCustom instead of an overload of match.
        return matcher.matchCustom(pattern, ctx)
    }
}
