/*
 * Generates request and response examples for each Arazzo workflow, once for every stub input
 * context loaded for that workflow. Steps are folded in order and thread an ExtendedContext, so
 * output values generated for one step can be read by later steps. For each step, scenarios are
 * chosen from the expectation that the context records, and they are split into success and
 * failure sets by checking success criteria against status codes. A request stub is built from the
 * step's parameters and body, resolved against the context inputs, and a response body is
 * generated for each scenario. Output expressions and non-status criteria then write concrete
 * values into the response and back into the context, and license checks gate every workflow and
 * step.
 */
package io.ralraro.arazzo.internal.example

import io.ralraro.arazzo.internal.assertion.Expectation
import io.ralraro.arazzo.internal.assertion.WorkflowInputs
import io.ralraro.arazzo.internal.condition.CriteriaFactory
import io.ralraro.arazzo.internal.condition.ExpressionParser
import io.ralraro.arazzo.internal.condition.Filter
import io.ralraro.arazzo.internal.condition.predicates.Criteria
import io.ralraro.arazzo.internal.condition.predicates.CriteriaGroup
import io.ralraro.arazzo.internal.condition.predicates.NullState
import io.ralraro.arazzo.internal.dispatch.PatternDispatcher
import io.ralraro.arazzo.internal.dispatch.PatternResolver
import io.ralraro.arazzo.internal.keypath.PathValues
import io.ralraro.arazzo.internal.model.ArazzoSpec
import io.ralraro.arazzo.internal.model.ArazzoStep
import io.ralraro.arazzo.internal.model.ArazzoSuccessAction
import io.ralraro.arazzo.internal.model.ArazzoWorkflow
import io.ralraro.arazzo.internal.model.ArazzoWorkflows
import io.ralraro.arazzo.internal.model.Criteria as Criterion
import io.ralraro.arazzo.internal.model.Parameter
import io.ralraro.arazzo.internal.model.ParameterType
import io.ralraro.arazzo.internal.model.checkLicense
import io.ralraro.arazzo.internal.model.toPlainMap
import io.ralraro.arazzo.internal.walk.ParameterResolver
import io.ralraro.arazzo.internal.walk.ValueDispatcher
import io.ralraro.arazzo.internal.walk.ValueMatcher
import io.ralraro.arazzo.internal.walk.ValueMode
import io.ralraro.arazzo.internal.walk.ValueWriter
import io.ralraro.core.HttpResponsePattern
import io.ralraro.core.Scenario
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.parsedScalarValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import java.io.File

/**
 * The spec is loaded and validated from specFile at construction time, and specFile's sibling path
 * is later used to locate each example's workflow file.
 */
class ExampleGenerator(private val specFile: File, inputFile: File) {
    private val workflowInputs = WorkflowInputs(inputFile)
    private val specification: ArazzoSpec = ArazzoSpec.loader.loadValidated(specFile)
    private val workflowSource: ArazzoWorkflows = specification.toWorkflows()
    /**
     * Restricts criteria matching to the statusCode field, and is used only when scenarios are
     * split into success and failure sets.
     */
    private val statusFilter = Criteria(setOf("statusCode"), strict = true)

    private val patternResolver = PatternResolver(PatternDispatcher())
    private val bodyWriter = ValueWriter(ValueDispatcher())
    /**
     * Turns the context data into plain primitive values, so that filters can evaluate it as a
     * map.
     */
    private val valueMatcher = ValueMatcher(mode = ValueMode.PRIMITIVE)

    /**
     * Output order is workflow, then context, then step, then scenario, and each context is
     * generated independently of the others.
     */
    fun generateExamples(): List<Example> {
        return workflowSource.workflows.flatMap { workflow ->
            workflowInputs.contextsFor(workflow.workflowId)
                .map(::ExtendedContext)
                .flatMap { context -> generateWorkflowExamples(workflow, context) }
                .toList()
        }
    }

    private fun generateWorkflowExamples(workflow: ArazzoWorkflow, context: ExtendedContext): Iterable<Example> {
        consoleLog("Generating Examples for Workflow ${workflow.workflowId}, Context: ${context.label}")
        // A failed license check drops only this workflow and context pair; the remaining contexts
        // and workflows are still attempted.
        return when (checkLicense()) {
            true -> generateSteps(workflow, context).second
            false -> emptyList<Example>().also { consoleLog("Failed to generate for Workflow ${workflow.workflowId}, License Limit Exceeded\n") }
        }
    }

    private fun generateSteps(workflow: ArazzoWorkflow, context: ExtendedContext): Pair<ExtendedContext, List<Example>> {
        // The accumulated context carries outputs forward, so step N sees values written by steps
        // before it; a step that fails the license check leaves the context and results unchanged,
        // and the next step checks again.
        return workflow.steps.fold(context to emptyList<Example>()) { (currentContext, results), step ->
            consoleLog("Generating Examples for Step ${step.stepId}")
            when (checkLicense()) {
                true -> generateStep(step, workflow, currentContext).let { (nextContext, examples) -> nextContext to (results + examples) }
                false -> currentContext to results.also { consoleLog("Failed to generate for Step ${step.stepId}, License Limit Exceeded\n") }
            }
        }
    }

    private fun generateStep(step: ArazzoStep, workflow: ArazzoWorkflow, context: ExtendedContext): Pair<ExtendedContext, List<Example>> {
        // A null selection means the step is skipped, so it yields no examples and the context
        // passes through untouched.
        return selectScenarios(step, workflow, context)?.let { (matchingScenarios, paramFilter) ->
            val baseStub = runCatching { buildStub(step, matchingScenarios, context) }.getOrElse {
                logger.debug(it)
                null
            } ?: return context to emptyList()

            // Every scenario starts from the same base stub but receives the context left by the
            // previous scenario, so a later scenario can overwrite outputs stored under the same
            // keys.
            matchingScenarios.fold(context to emptyList<Example>()) { (ctx, examples), scenario ->
                val (updatedContext, example) = generateScenarioExample(step, scenario, baseStub, ctx, paramFilter)
                updatedContext to (examples + example)
            }
        } ?: (context to emptyList())
    }

    private fun generateScenarioExample(
        step: ArazzoStep,
        scenario: Scenario,
        stub: PartialExampleData,
        context: ExtendedContext,
        paramFilter: Filter?
    ): Pair<ExtendedContext, Example> {
        // Headers and body are wrapped under the keys header and body, so paths such as body.id
        // resolve against one schema.
        val responseSchema = toResponseJsonPattern(scenario.httpResponsePattern)
        val responseStub = stub.withResponseBody(scenario.httpResponsePattern.body.generateValue(specification.resolver))

        // A failing output resets the context to the one the scenario started with
        val (outputContext, outputStub) = step.outputs.entries.fold(context to responseStub) { (currentContext, currentStub), (name, expression) ->
            val responsePath = expression.removePrefix("\$response.")
            runCatching {
                val outputPattern = patternResolver.resolvePattern(responseSchema, specification.resolver, responsePath)
                val value = specification.resolver.copy(dictionaryLookupPath = responsePath).generate(outputPattern)
                val updatedStub = currentStub.applyResponseValue(expression, value)
                currentContext.withValue("steps.${step.stepId}.outputs.$name", value) to updatedStub
            }.getOrElse {
                logger.debug(it)
                context to currentStub
            }
        }

        // Only when a filter exists are criteria-driven values forced into the response and
        // recorded as additional step outputs.
        val (finalContext, finalStub) = paramFilter?.let { filter ->
            val (filteredStub, extra) = outputStub.resolveParameterValues(filter, outputContext, responseSchema)
            outputContext.addStepOutputs(step, extra) to filteredStub
        } ?: (outputContext to outputStub)

        // The example label joins the context label and the step id; for example, context smoke
        // and step login give smoke-login.
        return finalContext to Example(finalStub.toStub(scenario), specFile.resolveSibling(step.apiInformation.sourceDescriptionUrl).canonicalFile, step.openApiData.feature, step.apiInformation.baseUrl, "${context.label}-${step.stepId}")
    }

    private fun PartialExampleData.resolveParameterValues(
        filter: Filter,
        context: ExtendedContext,
        responsePattern: JSONObjectPattern
    ): Pair<PartialExampleData, Map<String, Value>> {
        // Evaluates the filter against the flattened context data and gets back a map from path to
        // expectation; statusCode is removed because scenario selection already covers it.
        val paramMap = filter.evaluate(
            (valueMatcher.resolve(context.data) as Map<String, Any?>).toPlainMap(),
            Criteria()
        ).filterKeys { it != "statusCode" }

        // With no remaining constraints, the stub is returned unchanged and no extra outputs are
        // produced.
        if (paramMap.isEmpty()) return this to emptyMap()

        val resolvedValues = LinkedHashMap<String, Value>()
        val updatedStub = paramMap.entries.fold(this) { stub, (path, expectation) ->
            val responsePath = path.removePrefix("response.")
            runCatching {
                val resolved = patternResolver.resolvePattern(responsePattern, specification.resolver, responsePath)
                val value = when (expectation) {
                    // NULL writes the $(drop) marker, which addStepOutputs later treats as an
                    // instruction to remove the output key.
                    NullState.NULL -> StringValue("\$(drop)")
                    NullState.NOT_NULL -> specification.resolver.copy(dictionaryLookupPath = responsePath).generate(resolved)
                    else -> PathValues.toValue(expectation)
                }
                // Keys are stored with a leading $, so response.body.id becomes $response.body.id
                // and can be compared directly against output expressions.
                resolvedValues["$$path"] = value
                stub.applyResponseValue(path, value)
            }.getOrElse {
                logger.debug(it)
                // This is a non-local return: the stub keeps the writes made so far, but all
                // collected values are discarded, so no extra outputs reach the context.
                return stub to emptyMap()
            }
        }
        return updatedStub to resolvedValues
    }

    private fun ExtendedContext.addStepOutputs(step: ArazzoStep, outputs: Map<String, Value>): ExtendedContext {
        // Each written value updates the first output whose expression starts with its path;
        // values that match no output leave the context unchanged.
        return outputs.entries.fold(this) { ctx, (path, value) ->
            step.outputs.entries.firstOrNull {
                it.value.startsWith(path)
            }?.let { (name, _) ->
                // Values marked for removal are dropped from the context instead of stored
                if (value.toStringLiteral() == "\$(drop)")
                    ctx.removeKey("steps.${step.stepId}.outputs.$name")
                else
                    ctx.withValue("steps.${step.stepId}.outputs.$name", value)
            } ?: ctx
        }
    }

    private fun PartialExampleData.applyResponseValue(path: String, value: Value): PartialExampleData {
        if (path.contains("response.header")) {
            return withResponseHeader(path.removePrefix("\$").removePrefix("response.header").removePrefix("."), value)
        }
        // Strips the prefixes so that $response.body.user.name becomes user.name, which is then
        // written into the current body.
        val bodyPath = path.removePrefix("\$").removePrefix("response.body").removePrefix(".")
        return withResponseBody(bodyWriter.write(body, bodyPath, value))
    }

    /**
     * Returns null when there are no criteria or when every criterion tests only statusCode. One
     * remaining criterion is used directly, and several are joined with AND. Inverting negates the
     * whole filter, so values are chosen to break the criteria.
     */
    private fun combineFilters(criteria: List<Criterion>, inverted: Boolean): Filter? {
        if (criteria.isEmpty()) return null
        val conditions = criteria
            .filterNot {
                ExpressionParser.parse(it.condition).fields == setOf("statusCode")
            }
        if (conditions.isEmpty()) return null
        return conditions
            .map { CriteriaFactory.build(it) }
            .let {
                it.singleOrNull() ?: CriteriaGroup(it, CriteriaGroup.Operator.AND)
            }.let {
                if (inverted) it.negate() else it
            }
    }

    private fun selectScenarios(
        step: ArazzoStep,
        workflow: ArazzoWorkflow,
        context: ExtendedContext,
    ): Pair<List<Scenario>, Filter?>? {
        val scenarios = step.scenarios
        // Maps statusCode to the status of every scenario, for example [200, 404], so the success
        // criteria can be matched against real codes.
        val statusCodes = mapOf("statusCode" to scenarios.map { it.status })
        val (success, fail) = partitionScenarios(step, statusCodes)

        // A direct expectation on the step takes priority; otherwise the success actions and
        // failure actions are searched for an expectation.
        return context.findMatch(workflow, step)?.let { match ->

            val expectedExpectation = match.expectation.takeUnless {
                // SKIP on the step itself returns null from the whole function, so the step
                // produces nothing.
                Expectation.SKIP == it
            } ?: return null

            val filter = combineFilters(step.successCriteria, match.expectation == Expectation.FAIL)
            val included = if (expectedExpectation == Expectation.PASS) success else fail

            included to filter
        } ?: let {
            val stepFilter = combineFilters(step.successCriteria, false)
            // Success actions are searched before failure actions, and an action with no match or
            // a SKIP expectation is passed over.
            val result = step.onSuccess.plus(step.onFailure).firstNotNullOfOrNull {
                val expectedExpectation = context.findMatch(workflow, step, it)?.expectation
                    ?.takeUnless { expectation -> expectation == Expectation.SKIP }
                    ?: return@firstNotNullOfOrNull null
                val isSuccessAction = it is ArazzoSuccessAction
                val included = if (isSuccessAction) success else fail
                // The scenario set depends only on the action kind, while the filter is inverted
                // when kind and expectation disagree; a success action with FAIL gives true xor
                // false, which inverts, and a failure action with FAIL gives false xor false,
                // which does not.
                included to combineFilters(it.criteria, isSuccessAction xor (expectedExpectation == Expectation.PASS))
            }
            // When no expectation matches anywhere, the success scenarios are used with the
            // step-level filter, not inverted.
            result ?: (success to stepFilter)
        }
    }

    private fun buildStub(step: ArazzoStep, scenarios: List<Scenario>, context: ExtendedContext): PartialExampleData {
        // A reference such as inputs.email is looked up as email in the context inputs.
        val resolver = ParameterResolver { input: String -> resolveInput(context, input) }

        val resolvedBody = resolver.resolve(step.requestBody)
        val parameters = extractParameters(step).resolveWith(resolver)

        return PartialExampleData()
            .withBody(resolvedBody)
            .withPath(scenarios.first().httpRequestPattern.generatePath(parameters.path, specification.resolver))
            .applyAll(parameters.headers) { stub, entry -> stub.withHeader(entry.key, entry.value) }
            .applyAll(parameters.query) { stub, entry -> stub.withQueryParam(entry.key, entry.value) }
    }

    private fun resolveInput(context: ExtendedContext, input: String): Value {
        return context.valueOf(input.removePrefix("inputs."))
    }

    private data class ParameterData(
        val path: Map<String, Value>,
        val query: Map<String, Value>,
        val headers: Map<String, Value>
    ) {
        /**
         * Each group is wrapped in a JSONObjectValue so the resolver can substitute expressions
         * inside it, and is then unwrapped again.
         */
        fun resolveWith(resolver: ParameterResolver): ParameterData = ParameterData(
            path = resolver.resolveValue(JSONObjectValue(path), resolver.rootCursor).jsonObject,
            query = resolver.resolveValue(JSONObjectValue(query), resolver.rootCursor).jsonObject,
            headers = resolver.resolveValue(JSONObjectValue(headers), resolver.rootCursor).jsonObject
        )
    }

    private fun extractParameters(step: ArazzoStep): ParameterData {
        return ParameterData(
            path = step.parameters.filter { it.type == ParameterType.PATH }.toScalarMap(),
            query = step.parameters.filter { it.type == ParameterType.QUERY }.toScalarMap(),
            headers = step.parameters.filter { it.type == ParameterType.HEADER }.toScalarMap()
        )
    }

    private fun List<Parameter>.toScalarMap(): Map<String, Value> {
        // Values are parsed from their string form; if a name appears twice, associate keeps the
        // last value.
        return associate { it.name to it.value.toString().let(::parsedScalarValue) }
    }

    private fun partitionScenarios(step: ArazzoStep, statusCodes: Map<String, List<Int>>): Pair<List<Scenario>, List<Scenario>> {
        return step.successCriteria.map { CriteriaFactory.build(it) }.let {
            CriteriaGroup(it, CriteriaGroup.Operator.AND)
        }.let {
            // Non-integer matches are dropped. For example, with scenarios 200 and 404 and a
            // criterion requiring 200, expected is [200], so success holds the 200 scenario and
            // fail holds the 404 scenario.
            val expected = it.matchingValues(statusCodes, statusFilter)["statusCode"]?.filterIsInstance<Int>() ?: emptyList()

            val (success, fail) = step.scenarios.partition { scenario -> scenario.status in expected }
            // If one side of the split is empty, it falls back to all scenarios, so neither list
            // is empty unless the step has no scenarios at all.
            val successes = success.ifEmpty { step.scenarios }
            val failures = fail.ifEmpty { step.scenarios }

            successes to failures
        }
    }

    private fun toResponseJsonPattern(responsePattern: HttpResponsePattern): JSONObjectPattern {
        // The typeAlias names this synthetic object pattern, which has no schema of its own in the
        // spec.
        return JSONObjectPattern(
            mapOf(
                "header" to JSONObjectPattern(responsePattern.headersPattern.pattern),
                "body" to responsePattern.body
            ),
            typeAlias = "(response)"
        )
    }
}
