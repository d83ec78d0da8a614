/*
 * Models the outcome of resolving a request node in one of three states, each wrapping a Request
 * that unwrap returns so callers can keep working with it in any state; the is-helpers test the
 * state by type.
 */
package io.ralraro.arazzo.internal.request.tree

internal sealed interface Resolution {
    fun unwrap(): Request

    fun isResolved(): Boolean = this is Resolved
    fun isPartiallyResolved(): Boolean = this is PartiallyResolved
    fun isUnresolved(): Boolean = this is Unresolved

    data class Unresolved(val self: Request) : Resolution {
        override fun unwrap(): Request = this.self
    }

    data class PartiallyResolved(val remaining: Request) : Resolution {
        override fun unwrap(): Request = this.remaining
    }

    data class Resolved(val resolved: ResolvedRequest) : Resolution {
        override fun unwrap(): Request = this.resolved

        companion object {
            /**
             * Keeps the request's pattern and optionality, uses the entry's key as the resolved
             * value and records that entry as the only one.
             */
            fun resolve(
                request: Request,
                entry: PatternEntry,
            ): Resolution {
                return Resolved(
                    resolved = ResolvedRequest(
                        pattern = request.asPattern(),
                        isOptional = request.isOptional,
                        resolution = entry.key,
                        entries = listOf(entry),
                    )
                )
            }
        }
    }
}
