/*
 * Holds one test outcome for a workflow step: the optional HTTP request and response with their
 * timestamps, plus the TestResult status and the detailed Result.
 */
package io.ralraro.arazzo.external

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Result
import io.ralraro.core.TestResult

data class HookTestRecord(
    val name: String,
    val workflow: String,
    val step: String,
    val request: HttpRequest? = null,
    val requestTime: Long? = null,
    val response: HttpResponse? = null,
    val responseTime: Long? = null,
    val testResult: TestResult,
    val result: Result
)
