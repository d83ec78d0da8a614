/*
 * Four possible test outcomes, each with a human-readable label.
 */
package io.ralraro.arazzo.internal.assertion

internal enum class TestOutcome(val label: String) {
    SUCCESS("Success"),
    FAILED("Failed"),
    MIXED("Mixed"),
    SKIPPED("Skipped")
}
