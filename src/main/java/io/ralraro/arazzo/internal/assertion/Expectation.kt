/*
 * Checks an outcome against an expected kind, either from a step Result or from whether a
 * FlowAction was chosen, turning a match into Success and a mismatch into Failure.
 */
package io.ralraro.arazzo.internal.assertion

import io.ralraro.core.Result

enum class Expectation {
    PASS, FAIL, SKIP;

    /**
     * PASS needs success and returns the original result; FAIL accepts any failure; SKIP accepts
     * only a partial failure; otherwise the message or "Expected it to PASS" and so on is used.
     */
    fun evaluate(result: Result, message: String?): Result {
        return when {
            this == PASS && result.isSuccess() -> result
            this == SKIP && result is Result.Failure && result.isPartial() -> Result.Success()
            this == FAIL && result is Result.Failure -> Result.Success()
            else -> Result.Failure(message ?: "Expected it to $this")
        }
    }

    /**
     * PASS expects a non-null action, while SKIP and FAIL both expect none, so FAIL with a null
     * action gives Success.
     */
    internal fun evaluate(action: FlowAction?, message: String?): Result {
        val isExpected = when {
            this == PASS && action != null -> true
            this == SKIP && action == null -> true
            this == FAIL && action == null -> true
            else -> false
        }

        return if (isExpected) {
            Result.Success()
        } else {
            Result.Failure(message ?: "Expected it to $this")
        }
    }
}
