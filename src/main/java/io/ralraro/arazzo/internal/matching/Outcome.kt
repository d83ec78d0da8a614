/*
 * Which side of a step a status belongs to. A status reached both by success and by failure
 * scenarios combines into BOTH.
 */
package io.ralraro.arazzo.internal.matching

enum class Outcome {
    SUCCESS,
    FAILURE,
    BOTH;

    operator fun plus(other: Outcome): Outcome = if (this == other) this else BOTH
}
