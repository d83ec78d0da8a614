/*
 * Models an alternative pattern as a node whose children are tried in turn. Resolution first
 * checks the whole AnyPattern against a generated value and only then asks each child. Forcing
 * tries children lightest first. The node's weight is that of its heaviest child.
 */
package io.ralraro.arazzo.internal.request.tree

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.utilities.exceptionCauseMessage

internal data class OneOfRequest(
    val pattern: AnyPattern,
    val requests: List<Request>,
    override val isOptional: Boolean,
) : Request {
    override fun asPattern(): Pattern = pattern

    override fun resolve(taskEntry: PatternEntry, resolver: Resolver): Resolution {
        if (matchesGenerated(taskEntry, resolver)) return Resolution.Resolved.resolve(this, taskEntry)
        // Stops at the first child that resolves fully and reports it under this request's pattern
        val resolutions = requests.map {
            val resolution = it.resolve(taskEntry, resolver)
            if (resolution is Resolution.Resolved) {
                return resolution.copy(
                    resolved = resolution.resolved.copy(
                        pattern = pattern,
                        isOptional = isOptional,
                    ),
                )
            }
            resolution
        }

        // This is reached only when no child resolved. One partial child is enough to return a
        // copy holding each child's unwrapped form; otherwise the whole node is unresolved.
        val unwrapped = resolutions.map { it.unwrap() }
        return if (resolutions.any { it.isPartiallyResolved() }) {
            Resolution.PartiallyResolved(copy(requests = unwrapped))
        } else Resolution.Unresolved(this)
    }

    override fun patternFor(resolver: Resolver): Pattern? {
        // The lightest child supplies the pattern, so with weights 3 and 1 the weight-1 child is
        // used, and the earlier child wins a tie. An empty requests list throws here.
        return requests.minBy { it.weight() }.patternFor(resolver)
    }

    override fun forceResolve(keyPath: String): ResolvedRequest {
        val results = requests.sortedWith(PriorityComparator()).map { childRequest ->
            runCatching { childRequest.forceResolve(keyPath) }
        }

        // Every child is forced eagerly before this pick, so with weights 2 and 1 both run and the
        // weight-1 result is returned. Failures are reported only when none succeed.
        results.firstOrNull { it.isSuccess }?.getOrThrow()?.let { return it }

        val messages = results.mapNotNull { it.exceptionOrNull() }
            .joinToString("\n", transform = ::exceptionCauseMessage)
        throw IllegalStateException("Could not force resolve any of the requests:\n$messages")
    }

    /**
     * An empty requests list makes maxOf throw.
     */
    override fun weight(): Int = requests.maxOf { it.weight() }

    private class PriorityComparator : Comparator<Request> {
        override fun compare(a: Request, b: Request): Int {
            return compareValues(a.weight(), b.weight())
        }
    }
}
