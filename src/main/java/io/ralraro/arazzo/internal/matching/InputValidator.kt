/*
 * Checks an input document, in the form of an _input.json file (workflow id to context name to
 * input values), against the inputs schema of each workflow in the spec. Each context's values
 * must match the workflow's inputs; failures name the workflow and context under INPUTS.
 */
package io.ralraro.arazzo.internal.matching

import io.ralraro.arazzo.internal.assertion.WorkflowInputs
import io.ralraro.arazzo.internal.model.ArazzoSpec
import io.ralraro.core.Result
import io.ralraro.core.value.JSONObjectValue
import java.io.File

internal object InputValidator {
    fun validate(specFile: File, inputValue: JSONObjectValue): Result {
        val spec = ArazzoSpec.load(specFile)
        val inputs = WorkflowInputs(inputValue.jsonObject)
        return Result.fromResults(spec.toWorkflows().workflows.map { workflow ->
            inputs.contextsFor(workflow.workflowId).map { context ->
                workflow.inputs.matches(JSONObjectValue(context.value), spec.resolver).breadCrumb(context.contextName)
            }.toList().let(Result::fromResults).breadCrumb(workflow.workflowId).breadCrumb("INPUTS")
        })
    }
}
