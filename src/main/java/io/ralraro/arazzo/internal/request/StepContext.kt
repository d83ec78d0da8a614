/*
 * Carries, while a workflow's steps are walked from last to first, the requests of later steps
 * that no earlier output has met yet. withOutput offers every flattened entry of an output pattern
 * to those requests, so each is met by the nearest earlier step; withInput and withParams add a
 * step's own requests. inputs forces what is left under the given prefix, hands each request's
 * value to its handlers and returns the fields still open, which become the workflow's inputs.
 * Every with-call returns a new context.
 */
package io.ralraro.arazzo.internal.request

import io.ralraro.arazzo.internal.matching.flattenPatterns
import io.ralraro.arazzo.internal.request.tree.ParameterRequest
import io.ralraro.arazzo.internal.request.tree.PatternEntry
import io.ralraro.arazzo.internal.request.tree.Request
import io.ralraro.arazzo.internal.task.Task
import io.ralraro.arazzo.internal.task.TaskHandler
import io.ralraro.core.NoBodyPattern
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.isOptional
import io.ralraro.core.pattern.withoutOptionality

internal class StepContext private constructor(
    private val resolver: Resolver,
    private val requests: List<RequestEntry>
) {
    constructor(resolver: Resolver) : this(resolver, emptyList())

    fun withOutput(key: String, pattern: Pattern, binder: StepOutputBinder): StepContext {
        val entries = pattern.flattenPatterns(key, resolver, { leaf, path ->
            mapOf(path to PatternEntry(withoutOptionality(path), leaf, isOptional(path), binder))
        }).values
        return StepContext(resolver, requests.map { entry ->
            entry.copy(request = entries.fold(entry.request) { request, output -> request.resolve(output, resolver).unwrap() })
        })
    }

    // A pattern for no body (or no security) asks nothing of the workflow.
    fun withInput(stepId: String, pattern: Pattern, handler: TaskHandler<out Task>): StepContext =
        if (pattern is NoBodyPattern) this
        else StepContext(resolver, requests + RequestEntry(Request.create(pattern, resolver), listOf(handler), stepId))

    fun withParams(stepId: String, params: List<ParamRequest>): StepContext =
        StepContext(resolver, requests + params.map {
            RequestEntry(ParameterRequest(it.key, Request.create(it.pattern, resolver, it.key)), listOf(it.extractor), stepId)
        })

    fun inputs(prefix: String): Map<String, Pattern> {
        requests.forEach { entry ->
            val resolved = entry.request.forceResolve(prefix)
            // Outputs the request was met by are recorded on their steps before the value is bound.
            resolved.validateEntries()
            val value = resolved.exampleValue(resolver)
            entry.commands.forEach { it.tryExecute(value).getOrThrow() }
        }
        return requests.mapNotNull { it.request.patternFor(resolver) as? JSONObjectPattern }
            .fold(emptyMap()) { acc, pattern -> acc + pattern.pattern }
    }
}
