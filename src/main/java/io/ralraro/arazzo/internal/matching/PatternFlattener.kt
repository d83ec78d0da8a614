/*
 * Walks a pattern tree and hands each object, list and leaf to the caller's leafMapper, merging
 * the returned maps into one keyed by dotted paths, with list items written as "[0]". Alternatives
 * of an AnyPattern are merged, and deferred references are resolved one hop at a time. An optional
 * key or a list item marks every path beneath it with "?".
 */
package io.ralraro.arazzo.internal.matching

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.isOptional
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.pattern.withoutOptionality

/**
 * Flattens a pattern into a map keyed by dotted paths; once a key is optional, a "?" suffix is carried down to its leaves.
 */
fun <T> Pattern.flattenPatterns(
    path: String = "",
    resolver: Resolver,
    leafMapper: (Pattern, String) -> Map<String, T>,
    seenAliases: Set<String> = emptySet(),
    suffix: String = ""
): Map<String, T> = when (val pattern = this) {
    is AnyPattern -> pattern.pattern.fold(emptyMap<String, T>()) { acc, p ->
        acc + p.flattenPatterns(path, resolver, leafMapper, seenAliases, suffix)
    }

    is JSONObjectPattern -> {
        // For key "a?" under the root, the child path is "a" and its suffix is "?", so a nested
        // required key "b" still reaches leafMapper as "a.b?"; on duplicate paths the later entry
        // wins.
        val childMap = pattern.pattern.entries
            .flatMap { (key, childPattern) ->
                val childPath = withoutOptionality(joinPath(path, key))
                val childSuffix = if (isOptional(key)) "?" else suffix
                childPattern.flattenPatterns(childPath, resolver, leafMapper, seenAliases, childSuffix).entries
            }
            .associate { it.key to it.value }

        // Added after the children, so the object's own entry overrides any child entry with the
        // same key.
        val ownEntry = leafMapper(pattern, path + suffix)

        childMap + ownEntry
    }

    is ListPattern -> {
        val itemPath = arrayItemPath(path)
        // Items always get the "?" suffix, while the list's own path keeps the suffix it inherits.
        pattern.pattern.flattenPatterns(itemPath, resolver, leafMapper, seenAliases, "?") + leafMapper(
            pattern,
            path + suffix
        )
    }

    is DeferredPattern -> {
        // An alias already seen on this branch is mapped as a leaf instead of being resolved
        // again, which stops a recursive schema from looping forever.
        if (pattern.typeAlias in seenAliases) {
            leafMapper(pattern, path + suffix)
        } else {
            val resolved = resolvedHop(pattern, resolver)
            resolved.flattenPatterns(path, resolver, leafMapper, seenAliases + pattern.typeAlias, suffix)
        }
    }

    else -> leafMapper(pattern, path + suffix)
}

private fun joinPath(prefix: String, key: String): String = if (prefix.isNotEmpty()) "$prefix.$key" else key

private fun arrayItemPath(path: String): String = "$path[0]"
