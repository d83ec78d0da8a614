/*
 * Checks an Arazzo spec without sending any requests. For each workflow it matches the supplied
 * input contexts against the workflow's input schema. It then checks each step in list order: a
 * request built from the step must match its primary scenarios, each success criterion and
 * onSuccess/onFailure criterion must validate against StepResolver, and each optional stored
 * output must be guarded by a check. The single stepChecker carries state across calls, so inputs
 * are registered first, then each step's scenarios, then that step's outputs, and later steps can
 * resolve values from earlier ones.
 */
package io.ralraro.arazzo.internal.matching

import io.ralraro.arazzo.internal.assertion.Substitutor
import io.ralraro.arazzo.internal.assertion.WorkflowInputs
import io.ralraro.arazzo.internal.condition.CriteriaFactory
import io.ralraro.arazzo.internal.condition.Expression
import io.ralraro.arazzo.internal.condition.ExpressionParser
import io.ralraro.arazzo.internal.condition.Filter
import io.ralraro.arazzo.internal.condition.predicates.Criteria as ConditionCriteria
import io.ralraro.arazzo.internal.condition.predicates.CriteriaGroup
import io.ralraro.arazzo.internal.model.Action
import io.ralraro.arazzo.internal.model.ArazzoFailureAction
import io.ralraro.arazzo.internal.model.ArazzoSpec
import io.ralraro.arazzo.internal.model.ArazzoStep
import io.ralraro.arazzo.internal.model.ArazzoSuccessAction
import io.ralraro.arazzo.internal.model.ArazzoWorkflow
import io.ralraro.arazzo.internal.model.Criteria
import io.ralraro.arazzo.internal.model.CriteriaType
import io.ralraro.arazzo.internal.model.ParameterType
import io.ralraro.arazzo.internal.model.unquote
import io.ralraro.conversions.APIKeyInHeaderSecurityScheme
import io.ralraro.conversions.APIKeyInQueryParamSecurityScheme
import io.ralraro.conversions.BasicAuthSecurityScheme
import io.ralraro.conversions.BearerSecurityScheme
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpRequestPattern
import io.ralraro.core.MismatchMessages
import io.ralraro.core.NoBodyValue
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.Results
import io.ralraro.core.Scenario
import io.ralraro.core.URLPathSegmentPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.pattern.isOptional
import io.ralraro.core.utilities.Flags
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import java.io.File

internal class ArazzoSpecChecker(private val spec: ArazzoSpec, file: File? = null) {
    private val resolver: Resolver = spec.resolver
    private val stepChecker = StepResolver(resolver)
    /**
     * The input file is the explicit argument if given, else the ARAZZO_INPUT_FILE flag, else a
     * sibling of the spec file. For example, orders.arazzo.yaml falls back to
     * orders.arazzo_input.json, because nameWithoutExtension removes only the last extension.
     */
    private val inputs = WorkflowInputs(file ?: Flags.getStringValue("ARAZZO_INPUT_FILE")?.let { File(it) } ?: spec.file.resolveSibling("${spec.file.nameWithoutExtension}_input.json"))

    fun checkSpec(): Result {
        // Each workflow is checked in turn, and the failures are gathered under the ARAZZO-SPEC
        // breadcrumb.
        return spec.toWorkflows().workflows.checkAll("ARAZZO-SPEC", function = ::checkWorkflow)
    }

    private fun checkWorkflow(workflow: ArazzoWorkflow): Result {
        // Each named input context is matched as a JSON object against the workflow's input
        // schema. A failure is labelled with the context name and INPUTS.
        val workflowResult = inputs.contextsFor(workflow.workflowId).toList().checkAll {
            workflow.inputs.matches(JSONObjectValue(it.value), spec.resolver).breadCrumb(it.contextName).breadCrumb("INPUTS")
        }

        // Inputs are registered before any step is checked, because step checks resolve values
        // through stepChecker.
        stepChecker.registerInputs(workflow)

        val stepResult = workflow.steps.checkAll("WORKFLOW", workflow.workflowId, ::checkStep)

        return Result.fromResults(listOf(workflowResult, stepResult))
    }

    private fun checkStep(step: ArazzoStep): Result = wrapCrumb("STEP", step.stepId) {
        val results = mutableListOf<Result>()
        // The statuses of all the step's scenarios form the statusCode domain that criteria narrow
        // down. A step whose scenarios answer 200 and 404 starts from [200, 404].
        val allStatusCodes = step.scenarios.map(Scenario::status)
        val allStatusCodesMap = mapOf("statusCode" to allStatusCodes)
        val defaultCriteria = defaultStatusCriteria()
        val (primaryScenarios, fallbackScenarios) = partitionScenarios(step, defaultCriteria)

        // Scenarios must be registered before generateRequest, which evaluates expressions through
        // stepChecker.
        stepChecker.registerScenarios(step, primaryScenarios, fallbackScenarios)

        // The request is generated from the first primary scenario. partitionScenarios falls back
        // to all scenarios when none match, but a step with no scenarios at all makes first()
        // throw.
        val request = generateRequest(step, primaryScenarios.first())
        val requestResult = Results(
            primaryScenarios.map {
                // Every primary scenario must accept the same generated request, not just the one
                // it was built from.
                it.matches(request, emptyMap(), StepAction)
            },
        ).toResultIfAny()
        if (requestResult.isSuccess().not()) {
            results.add(requestResult)
        }

        val criteriaResult = checkSuccessCriteria(step, allStatusCodesMap, defaultCriteria)
        if (criteriaResult.isSuccess().not()) {
            results.add(criteriaResult)
        }

        val outputsResult = checkOutputs(step)
        if (outputsResult.isSuccess().not()) {
            results.add(outputsResult)
        }

        val successActionResult = step.onSuccess.checkAll { checkSuccessActions(step, allStatusCodesMap, defaultCriteria, it) }
        if (successActionResult.isSuccess().not()) {
            results.add(successActionResult)
        }

        val failureActionResult = step.onFailure.checkAll { checkFailureActions(step, allStatusCodesMap, defaultCriteria, it) }
        if (failureActionResult.isSuccess().not()) {
            results.add(failureActionResult)
        }

        // Outputs are resolved after the result is built, whether or not the step passed, so that
        // later steps can still reference this step's outputs.
        Result.fromResults(results).apply {
            stepChecker.resolveStepOutputs(step)
        }
    }

    /**
     * A stored optional value counts as checked if it appears in the success criteria. Otherwise
     * it must appear in an onSuccess action criterion, and a failure is labelled with the scenario
     * status.
     */
    private fun checkOnSuccessStatus(
        step: ArazzoStep,
        path: String,
        matching: PatternEntry,
    ): Result {
        val contains = checkOnSuccessContains(step.successCriteria, path).isSuccess()
        if (contains) return Result.Success()

        return checkStepContains(
            step.onSuccess,
            path,
            "Expected to contain a check for $path in onSuccess or SuccessCriteria, as it's being stored and optional in the spec",
        ).breadCrumb("ON-SUCCESS(STATUS=${matching.statusCode})")
    }

    private fun defaultStatusCriteria(): ConditionCriteria {
        return ConditionCriteria(setOf("statusCode"), strict = true)
    }

    private fun checkOutputs(step: ArazzoStep): Result {
        return step.outputs.checkMap { key, value ->
            checkStoredParam(step, key, value)
        }
    }

    /**
     * Only optional patterns found on the success path need a guard. If there are none, checkAll
     * on an empty list gives Success.
     */
    private fun checkStoredParam(step: ArazzoStep, name: String, path: String): Result {
        val matchingPatterns = stepChecker.findPatterns(step, path, Outcome.SUCCESS).filter {
            it.allowsNull
        }

        return matchingPatterns.checkAll {
            checkOnSuccessStatus(step, path, it)
        }
    }

    private fun checkSuccessCriteria(
        step: ArazzoStep,
        allStatusCodesMap: Map<String, List<Int>>,
        defaultCriteria: ConditionCriteria,
    ): Result {
        // Each success criterion is validated with Outcome.SUCCESS against the step's status
        // codes.
        return step.successCriteria.checkAll("SUCCESS-CRITERIA") { criteria ->
            checkSuccessCriterion(step, allStatusCodesMap, defaultCriteria, criteria)
        }
    }

    private fun checkSuccessCriterion(
        step: ArazzoStep,
        allStatusCodesMap: Map<String, List<Int>>,
        defaultCriteria: ConditionCriteria,
        criterion: Criteria,
    ): Result = checkAction(criterion, step, allStatusCodesMap, defaultCriteria, Outcome.SUCCESS)

    private fun checkSuccessActions(
        step: ArazzoStep,
        allStatusCodesMap: Map<String, List<Int>>,
        defaultCriteria: ConditionCriteria,
        action: ArazzoSuccessAction,
    ): Result {
        // Blank crumb arguments mean checkAll adds no breadcrumb of its own.
        return action.criteria.checkAll("", "") {
            checkSuccessAction(step, allStatusCodesMap, defaultCriteria, it)
        }
    }

    private fun checkSuccessAction(
        step: ArazzoStep,
        allStatusCodesMap: Map<String, List<Int>>,
        defaultCriteria: ConditionCriteria,
        criterion: Criteria,
    ): Result = checkAction(criterion, step, allStatusCodesMap, defaultCriteria, Outcome.SUCCESS)

    private fun checkFailureActions(
        step: ArazzoStep,
        allStatusCodesMap: Map<String, List<Int>>,
        defaultCriteria: ConditionCriteria,
        action: ArazzoFailureAction,
    ): Result = action.criteria.checkAll("", "") {
        checkFailureAction(step, allStatusCodesMap, defaultCriteria, it)
    }

    private fun checkFailureAction(
        step: ArazzoStep,
        allStatusCodesMap: Map<String, List<Int>>,
        defaultCriteria: ConditionCriteria,
        criterion: Criteria,
    ): Result = checkAction(criterion, step, allStatusCodesMap, defaultCriteria, Outcome.FAILURE)

    private fun evaluateOutput(expression: String): Value? = stepChecker.resolveValue(expression, Outcome.SUCCESS)

    /**
     * The criterion becomes a condition that narrows the statusCode map, starting from
     * defaultCriteria. The narrowed map is then validated by stepChecker for the given outcome.
     * The breadcrumb shows the condition's text.
     */
    private fun checkAction(
        criterion: Criteria,
        step: ArazzoStep,
        allStatusCodesMap: Map<String, List<Int>>,
        defaultCriteria: ConditionCriteria,
        outcome: Outcome,
    ): Result {
        val condition = CriteriaFactory.build(criterion)
        val results = condition.evaluate(allStatusCodesMap, defaultCriteria)
        return stepChecker.validateStep(step, results, outcome).breadCrumb("($condition)")
    }

    private fun generateRequest(step: ArazzoStep, scenario: Scenario): HttpRequest {
        // Generation stops with a thrown failure if any required path, query, header or security
        // parameter is missing from the step's parameters.
        extractPatterns(scenario.httpRequestPattern).checkAll {
            checkParameterPresent(step, it)
        }.throwOnFailure()

        // Each expression in the step is replaced by the value stepChecker resolves on the success
        // path. That is how outputs of earlier steps reach this request.
        val substitutor = Substitutor { evaluateOutput(it) }
        val dictionary = step.toDictionary(substitutor)
        // A copy of the resolver carries the dictionary, so the shared resolver stays unchanged.
        val updatedResolver = resolver.copy(dictionary = dictionary)
        val request = scenario.httpRequestPattern.generate(updatedResolver)
        // The generated body is kept unless the step declares its own body, which is then
        // substituted.
        if (step.requestBody == NoBodyValue) return request
        val substitutedBody = substitutor.substitute(step.requestBody)
        return request.copy(body = substitutedBody)
    }

    private fun <T> List<T>.checkAll(
        paramName: String = "",
        fnName: String = "",
        function: (T) -> Result,
    ): Result {
        // The results are computed for every element first, and only the failures are kept. An
        // empty list or an all-passing list gives Success.
        val results = this.map { wrapCrumb { function(it) } }
        val failures = results.filterIsInstance<Result.Failure>()
        if (failures.isEmpty()) return Result.Success()

        val result = Result.fromResults(failures)
        // The breadcrumb joins both names with a dot, so "WORKFLOW" and "w1" give "WORKFLOW.w1".
        // If fnName is blank, paramName alone is used, and if both are blank no breadcrumb is
        // added.
        val breadCrumb = if (fnName.isBlank()) paramName else "$paramName.$fnName"
        return if (breadCrumb.isBlank()) result else result.breadCrumb(breadCrumb)
    }

    private fun <T> Map<String, T>.checkMap(
        breadCrumb: String = "",
        function: (String, T) -> Result,
    ): Result = map {
        // Unlike checkAll, every entry's result is passed to fromResults, including successes.
        wrapCrumb { function(it.key, it.value) }
    }.let(Result::fromResults).let {
        if (breadCrumb.isBlank()) it else it.breadCrumb(breadCrumb)
    }

    // A ContractException thrown by the check becomes its failure, labelled the way checkAll
    // labels.
    private fun wrapCrumb(paramName: String = "", fnName: String = "", check: () -> Result): Result {
        val breadCrumb = if (fnName.isBlank()) paramName else "$paramName.$fnName"
        return LazyResults.create(check).let { if (breadCrumb.isBlank()) it else it.breadCrumb(breadCrumb) }
    }

    private fun checkOnSuccessContains(
        criteria: List<Criteria>,
        key: String,
    ): Result {
        // Only references compared with == or != against a literal count as checks.
        val allParams = comparedReferences(criteria)

        val exists =
            allParams.any {
                // Containment is tested both ways. A reference text of $response.body covers the
                // key $response.body.id, and the reverse also matches.
                it.nameText.contains(key) || key.contains(it.nameText)
            }

        if (exists) return Result.Success()
        val errorMessage = "Expected to contain a check for $key in onSuccess or SuccessCriteria"
        return Result.Failure(message = errorMessage, breadCrumb = "ON-SUCCESS")
    }

    private fun checkStepContains(
        actions: List<Action>,
        key: String,
        message: String,
    ): Result {
        // The criteria of all the actions are pooled, so a check in any action satisfies the key.
        val criteria = actions.flatMap(Action::criteria)
        val allParams = comparedReferences(criteria)
        val exists =
            allParams.any {
                it.nameText.contains(key) || key.contains(it.nameText)
            }
        if (exists) return Result.Success()
        return Result.Failure(message)
    }

    // References compared with == or != against a literal in simple criteria
    private fun comparedReferences(criteria: List<Criteria>): List<Expression.Identifier> =
        criteria.filter { it.type == CriteriaType.SIMPLE }.mapNotNull {
            // Conditions that do not parse to a binary expression yield null and are skipped.
            val binary = ExpressionParser.parse(it.condition) as? Expression.Comparison
            binary?.let { expression ->
                when {
                    // The reference must be on the left. "$statusCode == 200" counts, but "200 ==
                    // $statusCode" does not.
                    expression.left !is Expression.Identifier -> null
                    expression.operator != "==" && expression.operator != "!=" -> null
                    expression.right !is Expression.Literal -> null
                    else -> expression.left
                }
            }
        }

    private fun checkParameterPresent(
        step: ArazzoStep,
        parameter: Triple<String, String, Pattern>,
    ): Result {
        val (key, typeName) = parameter
        // Both the name and the location must match. A query parameter named limit is not
        // satisfied by a header named limit.
        val hasParameter = step.parameters.any { it.name == key && it.type == ParameterType.parse(typeName) }
        if (hasParameter) return Result.Success()

        // The breadcrumb is location then key, for example query.limit.
        val breadCrumb = "$typeName.$key"
        val errorMessage = "Missing required parameter ${key.unquote()} in ${typeName.unquote()}"
        return Result.Failure(errorMessage, breadCrumb = breadCrumb)
    }

    companion object {
        // Words the mismatches of a step's generated request against the operation's scenarios.
        private object StepAction : MismatchMessages {
            override fun mismatchMessage(expected: String, actual: String): String =
                "Expected $expected as per the OpenAPI specification, but the step sends $actual"

            override fun expectedKeyWasMissing(keyLabel: String, keyName: String): String =
                "Expected $keyLabel named \"$keyName\" as per the OpenAPI specification, but the step does not send it"
        }

        fun partitionScenarios(
            step: ArazzoStep,
            defaultCriteria: ConditionCriteria,
        ): Pair<List<Scenario>, List<Scenario>> {
            // All success criteria are joined with AND. A status survives only if every criterion
            // keeps it.
            val successConditions = step.successCriteria.fold(emptyList<Filter>()) { acc, criteria -> acc + CriteriaFactory.build(criteria) }
            val successGroup = CriteriaGroup(successConditions, CriteriaGroup.Operator.AND)
            val allStatusCodes = step.scenarios.map(Scenario::status)
            // For example, with statuses [200, 404] and the criterion $statusCode == 200, only 200
            // remains and becomes the success status.
            val successStatuses =
                successGroup.matchingValues(mapOf("statusCode" to allStatusCodes), defaultCriteria)["statusCode"]
                    ?.filterIsInstance<Int>()
                    .orEmpty()

            // The primary scenarios are those with success statuses. If none match, all scenarios
            // are used.
            val primaryScenarios = step.scenarios.filter { it.status in successStatuses }.ifEmpty { step.scenarios }
            // The fallback scenarios are the non-success ones. If every status is a success, all
            // scenarios are used here too, so neither list is empty when the step has scenarios.
            val fallbackScenarios = step.scenarios.filterNot { it.status in successStatuses }.ifEmpty { step.scenarios }

            return primaryScenarios to fallbackScenarios
        }

        private fun extractPatterns(pattern: HttpRequestPattern): List<Triple<String, String, Pattern>> {
            // Only named path segments without a fixed value need a supplied parameter. key!!
            // relies on filterLiteralParts having removed null keys.
            val path =
                pattern.httpPathPattern?.pathSegmentPatterns.orEmpty()
                    .filterLiteralParts()
                    .map { Triple(it.key!!, "path", it.pattern) }

            // Query and header keys that isOptional flags are dropped, so only required ones are
            // checked.
            val query = pattern.httpQueryParamPattern.queryPatterns.withoutOptionals().map { Triple(it.key, "query", it.value) }
            val header = pattern.headersPattern.pattern.withoutOptionals().map { Triple(it.key, "header", it.value) }
            val securitySchemeKeys =
                pattern.securitySchemes.firstNotNullOfOrNull {
                    when (it) {
                        is APIKeyInHeaderSecurityScheme -> Triple(it.name, "header", StringPattern())
                        is APIKeyInQueryParamSecurityScheme -> Triple(it.name, "query", StringPattern())
                        is BasicAuthSecurityScheme -> Triple("Authorization", "header", StringPattern())
                        is BearerSecurityScheme -> Triple("Authorization", "header", StringPattern())
                        else -> null
                    }
                }

            return listOfNotNull(path, query, header, securitySchemeKeys?.let { listOf(it) }).flatten()
        }

        /**
         * Segments with an exact value pattern, and segments with a null or empty key, are
         * removed.
         */
        private fun List<URLPathSegmentPattern>.filterLiteralParts(): List<URLPathSegmentPattern> =
            this.filterNot { it.pattern is ExactValuePattern || it.key.isNullOrEmpty() }

        private fun Map<String, Pattern>.withoutOptionals(): Map<String, Pattern> =
            this.filterKeys { key ->
                isOptional(key).not()
            }
    }
}
