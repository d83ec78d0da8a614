/*
 * A pattern registered under a request, response or input key for one status of a step, and the
 * pattern tables of one status.
 */
package io.ralraro.arazzo.internal.matching

import io.ralraro.core.pattern.Pattern

data class PatternEntry(
    val key: String,
    val pattern: Pattern,
    val allowsNull: Boolean,
    val outcome: Outcome,
    val statusCode: Int,
)

data class StatusPatterns(
    val outcome: Outcome,
    val requests: Map<String, PatternEntry>,
    val responses: Map<String, PatternEntry>,
)
