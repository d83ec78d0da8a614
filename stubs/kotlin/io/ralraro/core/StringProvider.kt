// Stand-in for the io.ralraro.core library (not available): plug-in point, found through ServiceLoader, that supplies generated strings.
package io.ralraro.core

import io.ralraro.core.pattern.ScalarType

interface StringProvider {
    /** A string for the scalar pattern at the given key path, or null to let the pattern make its own. */
    fun getFor(pattern: ScalarType, resolver: Resolver, path: List<String>): String?
}
