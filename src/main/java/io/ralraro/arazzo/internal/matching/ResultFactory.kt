/*
 * Builds the failures of the step checks, and runs a check so that a thrown ContractException
 * becomes a failure rather than ending the whole run.
 */
package io.ralraro.arazzo.internal.matching

import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException

object ResultFactory {
    fun mismatch(expected: String, actual: Any?): Result = Result.Failure("Expected $expected, actual was $actual")

    fun fail(breadCrumb: String, message: String): Result = Result.Failure(message, breadCrumb = breadCrumb)
}

object LazyResults {
    fun create(check: () -> Result): Result = try {
        check()
    } catch (e: ContractException) {
        e.failure()
    }
}
