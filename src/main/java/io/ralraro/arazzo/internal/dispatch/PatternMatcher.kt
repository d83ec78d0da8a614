/*
 * The visitor contract behind PatternDispatcher: a PatternMatcher does the work for each kind of
 * pattern and fixes the result type T, its visitor routes a pattern to the matching overload, and
 * ResolutionContext carries the resolver together with the caller's traversal state U.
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

    // A custom provider is handled as the pattern it wraps unless the matcher says otherwise.
    fun matchCustom(pattern: PatternProvider, ctx: ResolutionContext<U>): T = dispatch(pattern.delegate, ctx)
}

data class ResolutionContext<U : Any>(val resolver: Resolver, val segments: U) {
    fun withResolver(resolver: Resolver): ResolutionContext<U> = copy(resolver = resolver)
}
