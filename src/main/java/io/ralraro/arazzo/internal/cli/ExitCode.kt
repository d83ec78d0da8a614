/*
 * Maps command outcomes to process exit codes 0 and 1.
 */
package io.ralraro.arazzo.internal.cli

internal enum class ExitCode(val code: Int) {
    SUCCESS(0),
    FAILURE(1);

    companion object {
        // Unknown codes are treated as a failure
        fun fromCode(code: Int): ExitCode {
            // For example, fromCode(2) matches no entry and returns FAILURE.
            return entries.firstOrNull { it.code == code } ?: FAILURE
        }
    }
}
