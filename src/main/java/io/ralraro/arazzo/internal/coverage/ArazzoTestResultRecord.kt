/*
 * Captures one Arazzo step execution as a record that serializes to JSON and converts to a hook
 * record. The secondary constructor flattens an ExecutionResult into the fields, turning a partial
 * failure into TestResult.NotCovered. For JSON, the JsonGetter methods expose request, response,
 * testResult and result as log, label or report strings. toHookTestRecord instead passes the raw
 * values on.
 */
package io.ralraro.arazzo.internal.coverage

import com.fasterxml.jackson.annotation.JsonGetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.arazzo.external.HookTestRecord
import io.ralraro.arazzo.internal.assertion.CriteriaResult
import io.ralraro.arazzo.internal.assertion.ExecutionResult
import io.ralraro.arazzo.internal.assertion.InputContext
import io.ralraro.arazzo.internal.model.ApiInformation
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Result
import io.ralraro.core.TestResult

/**
 * Request, response, their timestamps and the action and criteria lists have defaults, so a record
 * can be built without them.
 */
data class ArazzoTestResultRecord(
    @field:JsonProperty("inputContext")
    val inputContext: InputContext,
    @field:JsonProperty("workflow")
    val workflow: String,
    @field:JsonProperty("step")
    val step: String,
    @field:JsonProperty("testDescription")
    val testDescription: String,
    @field:JsonProperty("request")
    val request: HttpRequest? = null,
    @field:JsonProperty("requestTime")
    val requestTime: Long? = null,
    @field:JsonProperty("response")
    val response: HttpResponse? = null,
    @field:JsonProperty("responseTime")
    val responseTime: Long? = null,
    @field:JsonProperty("testResult")
    val testResult: TestResult,
    @field:JsonProperty("result")
    val result: Result,
    @field:JsonProperty("actionResults")
    val actionResults: List<ActionExecutionResult> = emptyList(),
    @field:JsonProperty("criteriaResults")
    val criteriaResults: List<CriteriaResult> = emptyList(),
    @field:JsonProperty("apiInformation")
    val apiInformation: ApiInformation,
    @field:JsonProperty("isForInputAssert")
    val isForInputAssert: Boolean
) {
    /**
     * Workflow and step are kept by id, and apiInformation comes from the step; a partial failure
     * becomes NotCovered instead of its own testResult(), so it serializes as skipped.
     */
    constructor(
        inputContext: InputContext,
        executionResult: ExecutionResult,
        testDescription: String
    ) : this(
        inputContext = inputContext,
        workflow = executionResult.workflow.workflowId,
        step = executionResult.step.stepId,
        testDescription = testDescription,
        request = executionResult.request,
        requestTime = executionResult.requestTime,
        response = executionResult.response,
        responseTime = executionResult.responseTime,
        testResult = if (executionResult.result.let { it is Result.Failure && it.isPartial() }) TestResult.NotCovered else executionResult.result.testResult(),
        result = executionResult.result,
        actionResults = executionResult.actionResults,
        criteriaResults = executionResult.criteriaResults,
        apiInformation = executionResult.step.apiInformation,
        isForInputAssert = executionResult.isForInputAssert
    )

    // Time between request and response; 0 when either timestamp is missing
    fun duration(): Long {
        val start = requestTime
        val end = responseTime
        // Example: requestTime 1000 and responseTime 1250 give 250.
        return if (start != null && end != null) end - start else 0L
    }

    /**
     * Written as the request's log string, or null when no request was captured.
     */
    @JsonGetter("request")
    fun requestLog(): String? = request?.toLogString()

    @JsonGetter("response")
    fun responseLog(): String? = response?.toLogString()

    /**
     * Maps the result to a lowercase label; any TestResult other than these three becomes failed.
     */
    @JsonGetter("testResult")
    fun testResultStatus(): String = when (testResult) {
        TestResult.Success -> "success"
        // NotCovered, including partial failures mapped by the secondary constructor, shows as
        // skipped.
        TestResult.NotCovered -> "skipped"
        TestResult.Error -> "error"
        else -> "failed"
    }

    /**
     * Written as the Result's report text rather than the object itself.
     */
    @JsonGetter("result")
    fun resultReport(): String = result.reportString()

    /**
     * Left out of JSON; hands over the raw request, response and TestResult instead of the string
     * forms used when serializing.
     */
    @JsonIgnore
    fun toHookTestRecord(): HookTestRecord = HookTestRecord(
        testDescription,
        workflow,
        step,
        request,
        requestTime,
        response,
        responseTime,
        testResult,
        result
    )
}
