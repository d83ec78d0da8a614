/*
 * Node for an object pattern, with one child per field keyed by the field name. Resolution first
 * checks the whole object against a generated value, then offers the entry to every field. Once
 * all fields are resolved the node resolves to a map of their values; the pattern it reports holds
 * only the fields still open. Forcing forces every open field under the given key path.
 */
package io.ralraro.arazzo.internal.request.tree

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.withoutOptionality

internal data class ObjectRequest(
    val pattern: JSONObjectPattern,
    val requests: Map<String, Request>,
    override val isOptional: Boolean,
) : Request {
    override fun asPattern(): Pattern = pattern

    override fun resolve(taskEntry: PatternEntry, resolver: Resolver): Resolution {
        if (matchesGenerated(taskEntry, resolver)) return Resolution.Resolved.resolve(this, taskEntry)
        val resolutions = requests.mapValues { it.value.resolve(taskEntry, resolver) }
        val updated = copy(requests = resolutions.mapValues { it.value.unwrap() })
        return when {
            resolutions.values.all { it.isResolved() } -> Resolution.Resolved(updated.forceResolve(""))
            resolutions.values.any { !it.isUnresolved() } -> Resolution.PartiallyResolved(updated)
            else -> Resolution.Unresolved(this)
        }
    }

    // Fields are ParameterRequests, each reporting an object with its own key, or resolved nodes
    // reporting nothing.
    override fun patternFor(resolver: Resolver): Pattern? =
        requests.values.mapNotNull { it.patternFor(resolver) as? JSONObjectPattern }
            .takeIf { it.isNotEmpty() }
            ?.let { fields -> JSONObjectPattern(fields.fold(emptyMap()) { acc, field -> acc + field.pattern }) }

    override fun forceResolve(keyPath: String): ResolvedRequest {
        val forced = requests.mapValues { it.value.forceResolve(keyPath) }
        return ResolvedRequest(
            pattern = pattern,
            isOptional = isOptional,
            resolution = forced.entries.associate { (key, request) -> withoutOptionality(key) to request.exampleValue(Resolver()) },
            entries = forced.values.flatMap { it.entries },
        )
    }

    /**
     * Resolved fields weigh nothing, so the node with the fewest open fields is the lightest.
     */
    override fun weight(): Int = requests.values.sumOf { it.weight() }
}
