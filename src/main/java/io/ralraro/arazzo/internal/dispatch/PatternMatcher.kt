/*
 * The visitor side of a pattern walk. A PatternMatcher has one match overload per pattern kind
 * and hands child patterns back to dispatch, so its visitor (PatternDispatcher) picks the next
 * overload; ResolutionContext carries the resolver and the caller's traversal state.
 */
package io.ralraro.arazzo.internal.dispatch

import io.ralraro.arazzo.internal.request.PatternProvider
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.JSONArrayPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType

data class ResolutionContext<U : Any>(val resolver: Resolver, val segments: U) {
    fun withResolver(resolver: Resolver): ResolutionContext<U> = copy(resolver = resolver)
}

interface PatternVisitor<T, U : Any> {
    fun dispatch(matcher: PatternMatcher<T, U>, pattern: Pattern, ctx: ResolutionContext<U>): T
}

interface PatternMatcher<T, U : Any> {
    val visitor: PatternVisitor<T, U>

    fun dispatch(pattern: Pattern, ctx: ResolutionContext<U>): T = visitor.dispatch(this, pattern, ctx)

    fun match(pattern: ScalarType, ctx: ResolutionContext<U>): T
    fun match(pattern: JSONObjectPattern, ctx: ResolutionContext<U>): T
    fun match(pattern: ListPattern, ctx: ResolutionContext<U>): T
    fun match(pattern: JSONArrayPattern, ctx: ResolutionContext<U>): T
    fun match(pattern: AnyPattern, ctx: ResolutionContext<U>): T
    fun match(pattern: Pattern, ctx: ResolutionContext<U>): T

    /** A custom provider is walked as the pattern it delegates to. */
    fun matchCustom(pattern: PatternProvider, ctx: ResolutionContext<U>): T = dispatch(pattern.delegate, ctx)
}
