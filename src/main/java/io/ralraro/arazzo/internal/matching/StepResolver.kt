/*
 * Builds lookup tables of request and response patterns for each workflow step, keyed by status
 * code, plus the workflow inputs, and then checks expected values against them or generates values
 * from them. registerInputs and registerScenarios fill the tables, and resolveStepOutputs must run
 * afterwards so that step outputs can be found by output name. validateStep, findPatterns and
 * resolveValue read the tables through findPatternsByKey. That method follows
 * "$steps.<id>.outputs.<name>" references into other steps' tables and keeps only the statuses
 * registered for the requested outcome or for BOTH.
 */
package io.ralraro.arazzo.internal.matching

import io.ralraro.arazzo.internal.condition.predicates.NullState
import io.ralraro.arazzo.internal.condition.predicates.NullState.NULL
import io.ralraro.arazzo.internal.conversion.ValueConverter
import io.ralraro.arazzo.internal.matching.Outcome.BOTH
import io.ralraro.arazzo.internal.matching.Outcome.FAILURE
import io.ralraro.arazzo.internal.matching.Outcome.SUCCESS
import io.ralraro.arazzo.internal.model.ArazzoStep
import io.ralraro.arazzo.internal.model.ArazzoWorkflow
import io.ralraro.core.HttpRequestPattern
import io.ralraro.core.HttpResponsePattern
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.withoutOptionality
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

class StepResolver(
    private val resolver: Resolver,
) {
    /**
     * Keyed by step id, then by status. The first scenario seen for a status supplies its
     * patterns; later scenarios with that status only combine their outcome into it.
     */
    private val stepResults = mutableMapOf<String, MutableMap<Int, StatusPatterns>>()
    /**
     * Keyed by workflow id, with input keys of the form "inputs.<name>".
     */
    private val inputResults = mutableMapOf<String, Map<String, PatternEntry>>()
    /**
     * Workflow id from the latest registerInputs call. resolveValue reads inputs only from this
     * workflow.
     */
    private var currentWorkflowId = ""

    fun registerInputs(workflow: ArazzoWorkflow) {
        // Inputs are stored with SUCCESS and 1000 as their outcome and status. A trailing "?" is
        // stripped from each stored key.
        inputResults[workflow.workflowId] = extractPatterns(workflow.inputs, "inputs", Outcome.SUCCESS, 1000)
        currentWorkflowId = workflow.workflowId
    }

    fun registerScenarios(step: ArazzoStep, successScenarios: List<Scenario>, failureScenarios: List<Scenario>) {
        val patterns = stepResults.getOrPut(step.stepId) { mutableMapOf() }

        successScenarios.forEach { scenario ->
            patterns[scenario.status]?.let { existing ->
                patterns[scenario.status] = existing.copy(outcome = existing.outcome + SUCCESS)
            } ?: run {
                // Patterns are built only when a status is first seen for this step.
                val requestPatterns = requestPatterns(scenario.httpRequestPattern, SUCCESS, scenario.status)
                val responsePatterns = responsePatterns(scenario.httpResponsePattern, SUCCESS, scenario.status)
                patterns[scenario.status] = StatusPatterns(SUCCESS, requestPatterns, responsePatterns)
            }
        }

        // This loop runs after the success loop. So a status that appears in both lists keeps the
        // success scenario's patterns, and only its outcome is combined with FAILURE.
        failureScenarios.forEach { scenario ->
            patterns[scenario.status]?.let { existing ->
                patterns[scenario.status] = existing.copy(outcome = existing.outcome + FAILURE)
            } ?: run {
                val requestPatterns = requestPatterns(scenario.httpRequestPattern, FAILURE, scenario.status)
                val responsePatterns = responsePatterns(scenario.httpResponsePattern, FAILURE, scenario.status)
                patterns[scenario.status] = StatusPatterns(FAILURE, requestPatterns, responsePatterns)
            }
        }
    }

    /**
     * The "statusCode" key is checked against the statuses registered for the outcome or BOTH. A
     * NULL value passes outright for FAILURE. Every other key is matched against the patterns
     * found for it. Throws if the step was never registered.
     */
    fun validateStep(step: ArazzoStep, values: Map<String, Any>, outcome: Outcome): Result {
        val patterns = stepResults[step.stepId] ?: throw ContractException("Step was never registered", step.stepId)
        return runAll(values) { key, value ->
            if (key == "statusCode") checkStatusCode(value, patterns, outcome)
            else if (value == NULL && outcome == FAILURE) Result.Success()
            else matchEntry(patterns, outcome, key, value)
        }
    }

    /**
     * Must follow registerScenarios. It rewrites every status entry, so afterwards this step
     * answers only to output names such as "$token", no longer to request or response keys.
     */
    fun resolveStepOutputs(step: ArazzoStep) {
        val patterns = stepResults[step.stepId] ?: throw ContractException("Step was never registered", step.stepId)
        patterns.entries.forEach { (status, sp) ->
            patterns[status] = bindStepOutputs(sp, step)
        }
    }

    fun resolveValue(key: String, outcome: Outcome): Value? {
        // The key must equal a stored key exactly, for example "inputs.userId", and only the
        // current workflow is searched.
        if(key.startsWith("inputs")) {
            val entry = inputResults[currentWorkflowId]?.get(key) ?: return null
            return entry.pattern?.generate(resolver)
        }
        if(key.startsWith("steps")) {
            // For example, "steps.login.outputs.token" gives stepId "login", and the lookup then
            // uses "token".
            val stepId = key.substringAfterLast("steps.").substringBeforeLast(".outputs")
            val patterns = stepResults[stepId] ?: return null
            // Any lookup exception, such as a name missing for the outcome, is swallowed and
            // yields null. The first matching status's pattern supplies the value.
            return runCatching { findPatternsByKey(patterns, key.substringAfterLast("."), outcome).firstOrNull() }
                .getOrNull()
                ?.pattern
                ?.generate(resolver)
        }
        throw ContractException("Unknown key: $key", key)
    }

    fun findPatterns(step: ArazzoStep, key: String, outcome: Outcome): List<PatternEntry> {
        val patterns = stepResults[step.stepId] ?: throw ContractException("Step was never registered", step.stepId)
        return findPatternsByKey(patterns, key, outcome)
    }

    /**
     * Returns one entry per status whose outcome is the requested one or BOTH. The patterns
     * argument is ignored when the key points to another step.
     */
    private fun <T> findPatternsByKey(patterns: Map<T, StatusPatterns>, key: String, outcome: Outcome): List<PatternEntry> {
        // Normalises the key to a single leading "$", so "token" and "$token" both become
        // "$token".
        val prefixedKey = "\$${key.removePrefix("\$")}"
        if(prefixedKey.startsWith("\$steps")) {
            // For example, "$steps.auth.outputs.id" switches to the table of step "auth" and looks
            // up "$id" there.
            val stepId = prefixedKey.substringAfterLast("steps.").substringBeforeLast(".outputs")
            val stepPatterns = stepResults[stepId] ?: throw ContractException("Unknown step id: $stepId", prefixedKey)
            return findPatternsByKey(stepPatterns, prefixedKey.substringAfterLast("."), outcome)
        }
        // The request entry wins over a response entry with the same key within a status. Statuses
        // having neither are dropped.
        val found = patterns.values.mapNotNull { sp ->
            if (sp.outcome != outcome && sp.outcome != BOTH) null
            else sp.requests[prefixedKey] ?: sp.responses[prefixedKey]
        }
        // The thrown message carries only the last dot-separated segment of the key as its
        // subject.
        if (found.isEmpty()) throw ContractException("Unknown key: $key, not found in any $outcome scenarios", key.substringAfterLast("."))
        return found
    }

    private fun checkStatusCode(statusCode: Any, patterns: Map<Int, StatusPatterns>, outcome: Outcome): Result {
        // Membership is tested by equality with the Int status keys; a list of candidate statuses
        // passes when any of them is registered. The mismatch message lists every registered
        // status, not only the filtered ones.
        val matching = patterns.filterValues { it.outcome == outcome || it.outcome == BOTH }
        val candidates = statusCode as? List<*> ?: listOf(statusCode)
        return if (candidates.any { it in matching.keys }) Result.Success()
        else ResultFactory.mismatch("One of ${patterns.keys.joinToString(",")}", statusCode)
    }

    private fun checkNullability(key: String, nullState: NullState, entries: List<PatternEntry>): Result {
        // Passes when any matching scenario marks the key optional. Otherwise fails with a message
        // chosen by whether the expected state is NULL.
        if (entries.any { it.allowsNull }) return Result.Success()
        val message = if (nullState == NULL) "value cannot be null" else "value will never be null"
        return ResultFactory.fail(key.substringAfterLast("."), "$message, mandatory in all scenarios")
    }

    // Keeps only the patterns named by the step's outputs, keyed by the output name instead.
    private fun bindStepOutputs(patterns: StatusPatterns, step: ArazzoStep): StatusPatterns {
        // The map runs from the source key to "$<output name>". For example, output token =
        // "$response.body.token" turns that entry into "$token". If two outputs name the same
        // source, the last one wins.
        val renames = step.outputs.map { (key, value) -> value to "\$$key" }.toMap()
        return patterns.copy(
            requests = patterns.requests.renameKeys(renames),
            responses = patterns.responses.renameKeys(renames),
        )
    }

    private fun <T> Map<String, T>.renameKeys(keyMap: Map<String, String>): Map<String, T> {
        // Keys not named by any output are dropped, not kept under their old name.
        return filterKeys { it in keyMap.keys }
            .mapKeys { (key, _) -> keyMap[key] ?: key }
    }

    private fun requestPatterns(request: HttpRequestPattern, outcome: Outcome, statusCode: Int): Map<String, PatternEntry> {
        // Only path segments with a key are included, stored as "$request.path.<key>".
        val path = request.httpPathPattern?.pathSegmentPatterns?.filter { it.key != null }
            ?.map { "\$request.path.${it.key}" to it.pattern }
            ?.toMap()
            ?.let { wrapPatterns(it, outcome, statusCode) }
            ?: emptyMap()
        // Maps are joined with plus, so on a duplicate key the later source wins. The method must
        // be non-null, or !! throws.
        return path +
            prefixPatterns(request.httpQueryParamPattern.queryPatterns, "\$request.query", outcome, statusCode) +
            prefixPatterns(request.headersPattern.pattern, "\$request.header", outcome, statusCode) +
            extractPatterns(request.body, "\$request.body", outcome, statusCode) +
            exactValuePatterns("\$method", StringValue(request.method!!), outcome, statusCode)
    }

    private fun responsePatterns(response: HttpResponsePattern, outcome: Outcome, statusCode: Int): Map<String, PatternEntry> {
        return prefixPatterns(response.headersPattern.pattern, "\$response.header", outcome, statusCode) +
            extractPatterns(response.body, "\$response.body", outcome, statusCode) +
            exactValuePatterns("\$statusCode", NumberValue(statusCode), outcome, statusCode)
    }

    private fun exactValuePatterns(key: String, value: Value, outcome: Outcome, statusCode: Int): Map<String, PatternEntry> =
        wrapPatterns(mapOf(key to ExactValuePattern(value)), outcome, statusCode)

    private fun prefixPatterns(patterns: Map<String, Pattern>, prefix: String, outcome: Outcome, statusCode: Int): Map<String, PatternEntry> =
        wrapPatterns(patterns.mapKeys { "$prefix.${it.key}" }, outcome, statusCode)

    // A trailing "?" on the original key marks the entry as optional; it is stripped from the stored key.
    private fun wrapPatterns(patterns: Map<String, Pattern>, outcome: Outcome, statusCode: Int): Map<String, PatternEntry> =
        patterns.map { (k, v) -> withoutOptionality(k) to PatternEntry(key = withoutOptionality(k), pattern = v, allowsNull = k.endsWith("?"), outcome = outcome, statusCode = statusCode) }
            .toMap()

    /**
     * Each leaf the flattener reports under the given prefix becomes one entry through
     * singlePattern.
     */
    private fun extractPatterns(pattern: Pattern, key: String, outcome: Outcome, statusCode: Int): Map<String, PatternEntry> =
        pattern.flattenPatterns(key, resolver, leafMapper = { pat, k -> singlePattern(outcome, statusCode, pat, k) })

    /**
     * Here PatternEntry.key keeps the trailing "?", while the map key is stripped.
     */
    private fun singlePattern(outcome: Outcome, statusCode: Int, pattern: Pattern, key: String): Map<String, PatternEntry> =
        mapOf(withoutOptionality(key) to PatternEntry(key = key, pattern = pattern, allowsNull = key.endsWith("?"), outcome = outcome, statusCode = statusCode))

    private fun matchEntry(
        patterns: Map<Int, StatusPatterns>,
        outcome: Outcome,
        key: String,
        expected: Any,
    ): Result {
        // Throws ContractException when no pattern for the outcome has this key.
        val found = findPatternsByKey(patterns, key, outcome)
        // A NullState expectation checks only optionality, never a value.
        if (expected is NullState) return checkNullability(key, expected, found)
        val expectedValue = ValueConverter.from(expected).toValue()
        // The converted value is matched against every pattern found for the key. Results carry
        // the last key segment as a breadcrumb.
        return runEach(found, key.substringAfterLast(".")) { entry -> matchValue(expectedValue, entry) }
    }

    private fun matchValue(
        value: Value,
        entry: PatternEntry,
    ) = entry.pattern.matches(value, resolver)

    /**
     * Each binding is wrapped in LazyResults before the results are combined.
     */
    private fun <T> runEach(items: List<T>, key: String, binding: (T) -> Result): Result {
        val lazyResults = items.map { t ->
            LazyResults.create { binding(t) }
        }

        return Result.fromResults(lazyResults).breadCrumb("($key)")
    }

    /**
     * Combines one result per expected key, each built through LazyResults.
     */
    private fun runAll(
        values: Map<String, Any>,
        binding: (String, Any) -> Result,
    ) = Result.fromResults(values.map { (key, value) -> LazyResults.create { binding(key, value) } })
}
