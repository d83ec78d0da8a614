/*
 * Holds a parsed workflow and checks its inputs and records its outputs against a shared
 * ExecutionContext. Inputs are matched against the workflow's pattern, and any failure throws with
 * INPUTS and workflow breadcrumbs. Outputs are expression lookups stored under the workflow id for
 * later steps or workflows.
 */
package io.ralraro.arazzo.internal.model

import io.ralraro.arazzo.internal.assertion.ExecutionContext
import io.ralraro.core.Resolver
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.AnyValuePattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue

data class ArazzoWorkflow(
    val workflowId: String,
    val summary: String? = null,
    val description: String? = null,
    val inputs: Pattern = AnyValuePattern,
    val dependsOn: List<String> = emptyList(),
    val steps: List<ArazzoStep> = emptyList(),
    val outputs: Map<String, String> = emptyMap(),
    val resolver: Resolver,
) {
    fun validateInputs(context: ExecutionContext) {
        val inputValue = context.lookup("inputs")
        // With the default AnyValuePattern, any looked-up value passes, including a missing one.
        val breadCrumbs = inputs.matches(inputValue, resolver).breadCrumb(INPUTS_LABEL)
        breadCrumbs.addWorkflowCrumb(this).throwOnFailure()
    }

    fun storeOutputs(context: ExecutionContext) {
        // Each expression loses one leading "$" before lookup, so "$steps.login.outputs.token" is
        // looked up as "steps.login.outputs.token".
        val outputValues = outputs.mapValues { (_, expression) ->
            val actualKey = expression.removePrefix("$")
            context.lookup(actualKey) ?: run {
                consoleLog("Could not store workflow $workflowId output, missing value: $expression, defaulting to null")
                // A missing value is logged and stored as NullValue, so the output key is always
                // present.
                NullValue
            }
        }.toMap()
        context.putWorkflowOutputs(workflowId, JSONObjectValue(outputValues))
    }
}
