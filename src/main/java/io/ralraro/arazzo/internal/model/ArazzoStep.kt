/*
 * Runs one Arazzo workflow step as an HTTP exchange and turns the outcome into an ExecutionResult.
 * A request is generated from the step's last scenario, with parameters and the body resolved
 * against the ExecutionContext. The response is then reduced to a fact store for step outputs and
 * to a nested map for success criteria. Outputs are written back into the context before the
 * criteria decide which onSuccess or onFailure actions become flow actions. Any exception in
 * building, sending or evaluating becomes a Failure result that keeps whatever request, response
 * and timings were already gathered.
 */
package io.ralraro.arazzo.internal.model

import io.ralraro.arazzo.internal.assertion.CriteriaResult
import io.ralraro.arazzo.internal.assertion.ExecutionContext
import io.ralraro.arazzo.internal.assertion.ExecutionResult
import io.ralraro.arazzo.internal.assertion.Substitutor
import io.ralraro.arazzo.internal.coverage.ActionExecutionResult
import io.ralraro.arazzo.internal.keypath.MapNode
import io.ralraro.core.Dictionary
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.NoBodyValue
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.parsedScalarValue
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.Value
import io.ralraro.test.ExampleProcessor
import io.ralraro.test.HttpClient
import io.ralraro.test.TestExecutor

/**
 * Immutable step definition; retry bookkeeping produces a new copy through withDecrementedRetry
 * instead of mutating onFailure.
 */
data class ArazzoStep(
    val description: String? = null,
    val stepId: String,
    val operationId: String? = null,
    val operationPath: String? = null,
    val workflowId: String? = null,
    val openApiData: OpenApiData = OpenApiData.empty(),
    val scenarios: List<Scenario> = emptyList(),
    val requestBodyContentType: String? = null,
    val requestBody: Value = NoBodyValue,
    val parameters: List<Parameter> = emptyList(),
    val successCriteria: List<Criteria> = emptyList(),
    val onSuccess: List<ArazzoSuccessAction> = emptyList(),
    val onFailure: List<ArazzoFailureAction> = emptyList(),
    val outputs: Map<String, String> = emptyMap(),
    val apiInformation: ApiInformation = ApiInformation.empty()
) {
    /**
     * Opens a client on the API's base URL only for this call, and `use` closes it even when the
     * step fails.
     */
    fun execute(workflow: ArazzoWorkflow, context: ExecutionContext): ExecutionResult {
        return HttpClient(apiInformation.baseUrl).use { testExecutor ->
            execute(workflow, context, testExecutor)
        }
    }

    /**
     * Each of the three phases is wrapped in runCatching and returns early, so a thrown exception
     * never escapes this method.
     */
    fun execute(workflow: ArazzoWorkflow, context: ExecutionContext, testExecutor: TestExecutor): ExecutionResult {
        val requestResult = runCatching {
            buildRequest(context, workflow)
        }
        requestResult.exceptionOrNull()?.let { throwable ->
            consoleLog(exceptionCauseMessage(throwable))
            return createOutcome(
                workflow = workflow,
                result = Result.Failure(exceptionCauseMessage(throwable)),
            )
        }

        val request = requestResult.getOrThrow()
        // startTime is taken before sending, so the elapsed time includes transport time.
        val startTime = System.currentTimeMillis()
        val responseResult = runCatching {
            testExecutor.execute(request)
        }
        responseResult.exceptionOrNull()?.let { throwable ->
            consoleLog(exceptionCauseMessage(throwable))
            return createOutcome(
                workflow = workflow,
                result = Result.Failure(exceptionCauseMessage(throwable)),
                request = request,
                startTime = startTime,
            )
        }

        val response = responseResult.getOrThrow()
        val endTime = System.currentTimeMillis()
        val decisionResult = runCatching {
            val (outputValues, criteriaResults) = evaluateResponse(response, context)
            // With no success criteria, `all` is true and the step succeeds.
            val criteriaSucceeded = criteriaResults.all { it.satisfied }
            val result = if (criteriaSucceeded) Result.Success() else Result.Failure("Criteria not met").addStepCrumb(this)
            // Actions receive the merged response and context map used for the criteria, not the
            // outputs map stored in the context.
            val actions = collectActions(workflow, outputValues, criteriaSucceeded)

            createOutcome(
                workflow = workflow,
                result = result,
                request = request,
                startTime = startTime,
                response = response,
                endTime = endTime,
                actionResults = actions,
                criteriaResults = criteriaResults,
            )
        }
        decisionResult.exceptionOrNull()?.let { throwable ->
            consoleLog(exceptionCauseMessage(throwable))
            return createOutcome(
                workflow = workflow,
                result = Result.Failure(exceptionCauseMessage(throwable)),
                request = request,
                startTime = startTime,
                response = response,
                endTime = endTime,
            )
        }

        return decisionResult.getOrThrow()
    }

    private fun createOutcome(
        workflow: ArazzoWorkflow,
        result: Result,
        request: HttpRequest? = null,
        startTime: Long? = null,
        response: HttpResponse? = null,
        endTime: Long? = null,
        actionResults: List<ActionExecutionResult> = emptyList(),
        criteriaResults: List<CriteriaResult> = emptyList(),
    ): ExecutionResult {
        return ExecutionResult(
            workflow = workflow,
            step = this,
            result = result,
            request = request,
            response = response,
            requestTime = startTime,
            responseTime = endTime,
            actionResults = actionResults,
            criteriaResults = criteriaResults,
        )
    }

    private fun buildRequest(context: ExecutionContext, workflow: ArazzoWorkflow): HttpRequest {
        // Throws on an empty scenario list, and execute reports that as a Failure.
        val scenario = scenarios.last()
        val substitutor = Substitutor { key -> context.lookup(key) }
        // Parameters reach the generated request through the resolver's dictionary, so the pattern
        // picks up the substituted values.
        val updatedDictionary = toDictionary(substitutor)
        val updatedResolver = scenario.resolver.copy(
            dictionary = updatedDictionary,
        )

        // The body is substituted separately and replaces whatever body the pattern generated.
        return scenario.httpRequestPattern.generate(updatedResolver).updateBody(substitutor.substitute(requestBody))
    }

    private fun evaluateResponse(
        response: HttpResponse,
        context: ExecutionContext,
    ): Pair<Map<String, Any>, List<CriteriaResult>> {
        val factStore = toFactStore(response)
        // With `+`, context facts override response entries that share a top-level key.
        val fullMap = toResponseMap(response) + context.toFactMap()

        // Each expression loses one leading "$" and is looked up by its flat key; for example,
        // "$statusCode" becomes "statusCode" and yields the NumberValue of the status.
        val outputsMap = outputs.mapValues { (_, expression) ->
            factStore[expression.removePrefix("$")] ?: run {
                consoleLog("Could not store step $stepId output, missing value: $expression, defaulting to null")
                NullValue
            }
        }.toMap()
        // Outputs are stored before the criteria run, so they are present in the context even when
        // the step then fails.
        context.putStepOutputs(stepId, JSONObjectValue(outputsMap))

        return fullMap to successCriteria.runSteps(this, fullMap) { criteria, result ->
            CriteriaResult(criteria, fullMap, result.isSuccess())
        }
    }

    private fun collectActions(
        workflow: ArazzoWorkflow,
        outputValues: Map<String, Any>,
        criteriaSucceeded: Boolean,
    ): List<ActionExecutionResult> {
        // Actions of the branch not taken are recorded without being evaluated
        val (actions, executableActions) = when {
            // The executed list is appended after the recorded one, so the result lists untaken
            // actions first.
            criteriaSucceeded -> onFailure to collectSuccessActions(workflow, outputValues)
            else -> onSuccess to collectFailureActions(workflow, outputValues)
        }

        return actions.map { action ->
            ActionExecutionResult(
                action = action,
                outputs = outputValues,
            )
        } + executableActions
    }

    private fun collectFailureActions(workflow: ArazzoWorkflow, outputValues: Map<String, Any>): List<ActionExecutionResult> {
        // Every failure action appears in the result; a null flowAction marks one whose own
        // criteria rejected it.
        return onFailure.map { failureAction ->
            val flowAction = failureAction.toFlowAction(workflow, this, outputValues)
            if (flowAction == null) consoleLog("Skipping failure action: ${failureAction.name} because criteria not met")
            ActionExecutionResult(
                action = failureAction,
                outputs = outputValues,
                flowAction = flowAction,
                isFailureChildAction = true,
            )
        }
    }

    private fun collectSuccessActions(workflow: ArazzoWorkflow, outputValues: Map<String, Any>): List<ActionExecutionResult> {
        // Every success action appears in the result, with a null flowAction when the action's
        // criteria are not met.
        return onSuccess.map { successAction ->
            val flowAction = successAction.toFlowAction(workflow, this, outputValues)
            if (flowAction == null) consoleLog("Skipping success action: ${successAction.name} because criteria not met")
            ActionExecutionResult(
                action = successAction,
                outputs = outputValues,
                flowAction = flowAction,
                isFailureChildAction = true,
            )
        }
    }

    fun toDictionary(substitutor: Substitutor): Dictionary {
        val root = MapNode()

        parameters.forEach { parameter ->
            val substituted = substitutor.substitute(parsedScalarValue(parameter.value.toString()))
            // Keys combine the parameter location's spec name and the parameter name with a dot.
            val fullPath = "${parameter.type.specName}.${parameter.name}"
            root.put(fullPath, substituted)
        }

        return Dictionary.from(root.toValue().jsonObject)
    }

    fun withDecrementedRetry(action: Action): ArazzoStep {
        // Only failure actions carry retries; any other action type is rejected with the step id.
        if (action !is ArazzoFailureAction) throw ContractException("Action is not a failure action", stepId)
        if (onFailure.none { it.name == action.name }) throw ContractException("Failure Action not found", stepId)
        // Every entry with that name is removed and one copy is appended at the end, built from
        // the passed action's retry count rather than from the stored entry.
        val updatedOnFailure = onFailure.filter { it.name != action.name } + action.copy(retries = action.retries - 1)
        return copy(onFailure = updatedOnFailure)
    }

    private fun toResponseMap(response: HttpResponse): Map<String, Any> {
        // statusCode sits at the top level, beside "response", not inside it.
        return mapOf(
            "response" to mapOf(
                "body" to response.body.toPlainValue(),
                "headers" to response.headers.toJsonObjectValue().toPlainValue(),
            ),
            "statusCode" to response.status,
        )
    }

    private fun toFactStore(response: HttpResponse): Map<String, Value> {
        val statusFacts = mapOf(
            "statusCode" to NumberValue(response.status),
        )
        val bodyFacts = ExampleProcessor.toFactStore(response.body, "response.body")
        // With `+`, later maps win on key clashes: body facts override header facts, which
        // override the status fact.
        return statusFacts +
            ExampleProcessor.toFactStore(response.headers.toJsonObjectValue(), "response.headers") + bodyFacts
    }
}
