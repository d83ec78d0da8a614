/*
 * Sealed output style: NoStyle holds an empty style set, while Style wraps any given set of names.
 */
package io.ralraro.arazzo.internal.coverage

sealed interface OutputStyle {
    val styles: Set<String>

    data object NoStyle : OutputStyle {
        override val styles: Set<String> = emptySet()
    }

    data class Style(override val styles: Set<String>) : OutputStyle
}
