/*
 * Loads a JSON object that maps workflow names to objects of context name and input values, and
 * resolves the values each context runs with. The first context of the workflow named DEFAULT
 * gives global defaults, and each workflow's own context named DEFAULT is merged over them.
 * contextsFor overlays a workflow's contexts on those resolved defaults, while allContexts merges
 * same-named contexts across every workflow.
 */
package io.ralraro.arazzo.internal.assertion

import io.ralraro.arazzo.internal.merge.ValueMerger
import io.ralraro.core.pattern.readValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import java.io.File

class WorkflowInputs(inputs: Map<String, Value>) {
    /**
     * Throws ClassCastException when the file's top-level value is not a JSON object.
     */
    constructor(file: File) : this(
        readValue(file).let { value ->
            if (value !is JSONObjectValue) {
                throw ClassCastException("Expected ${JSONObjectValue::class.simpleName} but got ${value::class.simpleName}")
            }
            value.jsonObject
        }
    )

    /**
     * Non-object workflow or context values fail here, during construction, with
     * IllegalArgumentException.
     */
    private val workflows: Map<String, List<InputContext>> = inputs.mapValues { (workflowName, workflowValue) ->
        require(workflowValue is JSONObjectValue) { "Workflow '$workflowName' must be a JSON object" }
        workflowValue.jsonObject.map { (contextName, contextValue) ->
            require(contextValue is JSONObjectValue) { "Context '$contextName' in '$workflowName' must be a JSON object" }
            InputContext.create(workflowName, contextName, contextValue)
        }
    }

    private val defaultValues: Map<String, Value> = workflows[DEFAULT_WORKFLOW]?.firstOrNull()?.value ?: emptyMap()
    /**
     * Workflows without a DEFAULT context still get the global defaults, because a missing one
     * merges as an empty map.
     */
    private val resolvedValues: Map<String, Map<String, Value>> = workflows.mapValues { (_, contexts) ->
        contexts.firstOrNull { it.contextName == DEFAULT_WORKFLOW }.let { defaultContext ->
            mergeValues(defaultValues, defaultContext?.value ?: emptyMap())
        }
    }

    fun contextsFor(workflowName: String): Sequence<InputContext> {
        val contexts = workflows[workflowName] ?: emptyList()
        val workflowDefaults = resolvedValues[workflowName] ?: emptyMap()

        return contexts.asSequence().map { context ->
            mergeValues(workflowDefaults, context.value).let { merged -> context.copy(value = merged) }
        }
    }

    fun allContexts(): Sequence<InputContext> {
        // Each distinct context name yields one merged context, including the name DEFAULT itself.
        return workflows.values.flatten().map { it.contextName }.toSet().asSequence().map { contextName ->
            val contexts = workflows.values.flatten().filter { it.contextName == contextName || it.contextName == DEFAULT_WORKFLOW }
            // Values are folded in the order contexts appear across workflows, DEFAULT contexts
            // included, and the first non-null assertion is kept.
            contexts.fold(emptyMap<String, Value>()) { built, context ->
                    mergeValues(built, context.value)
                }.let { mergedValues ->
                    InputContext(contextName, mergedValues, contexts.firstNotNullOfOrNull { ctx -> ctx.assertion })
                }
        }
    }

    companion object {
        const val DEFAULT_WORKFLOW = "DEFAULT"

        /**
         * Wraps both maps as JSON objects so ValueMerger can merge them, then unwraps the result.
         */
        private fun mergeValues(base: Map<String, Value>, overlay: Map<String, Value>): Map<String, Value> {
            return merger.merge(
                JSONObjectValue(base),
                JSONObjectValue(overlay)
            ).jsonObject
        }

        private val merger = ValueMerger()
    }
}
