/*
 * Bundles the outcome of running one workflow step: its Result, optional request, response and
 * their times, plus results for actions and criteria, flagged when produced for an input
 * assertion.
 */
package io.ralraro.arazzo.internal.assertion

import io.ralraro.arazzo.internal.coverage.ActionExecutionResult
import io.ralraro.arazzo.internal.model.ArazzoStep
import io.ralraro.arazzo.internal.model.ArazzoWorkflow
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Result

/**
 * Only workflow, step and result are required; the other fields default to null, empty lists or
 * false.
 */
data class ExecutionResult(
    val workflow: ArazzoWorkflow,
    val step: ArazzoStep,
    val result: Result,
    val request: HttpRequest? = null,
    val response: HttpResponse? = null,
    val requestTime: Long? = null,
    val responseTime: Long? = null,
    val actionResults: List<ActionExecutionResult> = emptyList(),
    val criteriaResults: List<CriteriaResult> = emptyList(),
    val isForInputAssert: Boolean = false
)
