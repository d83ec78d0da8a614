/*
 * Holds the values that expressions resolve against while workflows run. Inputs are flattened into
 * facts under an "inputs" prefix. Step and workflow outputs are stored both as flattened facts and
 * as an outputs object keyed by the bare id.
 */
package io.ralraro.arazzo.internal.assertion

import io.ralraro.arazzo.internal.model.toPlainMap
import io.ralraro.arazzo.internal.model.toPlainValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import io.ralraro.test.ExampleProcessor

class ExecutionContext(
    private val inputs: Map<String, Value> = emptyMap()
) {
    private val steps = mutableMapOf<String, Value>()
    private val workflows = mutableMapOf<String, Value>()

    fun lookup(key: String): Value? {
        // The first non-null match wins, so an input key hides a step or workflow entry with the
        // same key.
        return inputs[key] ?: steps[key] ?: workflows[key]
    }

    /**
     * This reads only the entry stored under the bare key "inputs", with an empty map if it is
     * absent. Workflow outputs are left out.
     */
    fun toFactMap(): Map<String, Any> = mapOf(
        "inputs" to (inputs["inputs"]?.toPlainValue() ?: emptyMap<String, Any>()),
        "steps" to steps.toPlainMap()
    )

    fun putStepOutputs(stepId: String, value: Value) {
        val stepValue = JSONObjectValue(mapOf("outputs" to value))
        val stepFacts = ExampleProcessor.toFactStore(value, "steps.$stepId.outputs")
        steps.putAll(stepFacts)
        // The bare-id entry is written after putAll, so it overrides any flattened fact with the
        // same key.
        steps[stepId] = stepValue
    }

    fun putWorkflowOutputs(workflowId: String, value: Value) {
        val workflowValue = JSONObjectValue(mapOf("outputs" to value))
        val workflowFacts = ExampleProcessor.toFactStore(value, "workflows.$workflowId.outputs")
        workflows.putAll(workflowFacts)
        workflows[workflowId] = workflowValue
    }

    companion object Factory {
        /**
         * The primary constructor expects an already-flattened map. This wraps the raw inputs in a
         * JSON object first.
         */
        fun create(inputs: Map<String, Value>): ExecutionContext {
            val value = JSONObjectValue(inputs)
            return ExecutionContext(ExampleProcessor.toFactStore(value, "inputs"))
        }
    }
}
