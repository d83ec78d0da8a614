/*
 * A Pattern that also exposes an underlying Pattern through delegate.
 */
package io.ralraro.arazzo.internal.request

import io.ralraro.core.pattern.Pattern

interface PatternProvider : Pattern {
    val delegate: Pattern
}
