/*
 * A request node whose value is already fixed: resolving it again yields itself as Resolved, and
 * it offers no pattern, weighs zero and ignores forced names.
 */
package io.ralraro.arazzo.internal.request.tree

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern

internal data class ResolvedRequest(
    val pattern: Pattern,
    override val isOptional: Boolean,
    val resolution: Any,
    internal val entries: List<PatternEntry>
) : Request {
    override fun asPattern(): Pattern = pattern

    override fun resolve(taskEntry: PatternEntry, resolver: Resolver): Resolution = Resolution.Resolved(this)

    override fun exampleValue(resolver: Resolver): Any {
        // Drops the array index marker from string resolutions.
        return if (this.resolution is String) {
            // For example "items[0].id" becomes "items.id"; every occurrence is removed, not only
            // the first.
            this.resolution.replace("[0]", "")
        } else {
            this.resolution
        }
    }

    override fun patternFor(resolver: Resolver): Pattern? = null

    override fun forceResolve(keyPath: String): ResolvedRequest = this

    override fun weight(): Int = 0

    fun validateEntries() {
        // Runs each entry's command on that entry in order and rethrows the first failure, which
        // skips the entries after it.
        this.entries.forEach { it.command.tryExecute(it).getOrThrow() }
    }
}
