/*
 * Contract for nodes of a request tree: each wraps a Pattern, tries to resolve against a
 * PatternEntry, can be forced into a ResolvedRequest under a key path, and reports a weight that
 * ranks alternatives.
 */
package io.ralraro.arazzo.internal.request.tree

import io.ralraro.arazzo.internal.dispatch.PatternDispatcher
import io.ralraro.arazzo.internal.dispatch.ResolutionEngine
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern

internal interface Request {
    fun asPattern(): Pattern

    val isOptional: Boolean

    fun resolve(taskEntry: PatternEntry, resolver: Resolver): Resolution

    fun patternFor(resolver: Resolver): Pattern?

    fun forceResolve(keyPath: String): ResolvedRequest

    fun exampleValue(resolver: Resolver): Any? = null

    fun weight(): Int

    /**
     * Generates a value from the entry's pattern and succeeds when this node's pattern accepts it.
     */
    fun matchesGenerated(taskEntry: PatternEntry, resolver: Resolver): Boolean =
        asPattern().matches(taskEntry.pattern.generate(resolver), resolver).isSuccess()

    companion object {
        private val engine: ResolutionEngine = ResolutionEngine(PatternDispatcher())

        // Every tree is built by one shared engine held in the companion object.
        // The key names a scalar root, so its leaf can resolve and be forced by that name.
        fun create(pattern: Pattern, resolver: Resolver, key: String = ""): Request = engine.toRequest(pattern, resolver, key)
    }
}
