/*
 * Turns an inputs JSON file into JUnit dynamic tests. Each merged context from
 * WorkflowInputs.allContexts drives a WorkflowRunner over all workflows, seeded with an
 * ExecutionContext built from that context's values.
 */
package io.ralraro.arazzo.internal.assertion

import io.ralraro.arazzo.internal.model.ArazzoWorkflow
import java.io.File
import java.util.stream.Stream
import kotlin.streams.asStream
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestFactory

internal class InputsTests(val workflows: List<ArazzoWorkflow>, inputsFile: File) {
    private val inputs = WorkflowInputs(inputsFile).also {
        require(inputsFile.isFile) { "Inputs file must be a file" }
        require(inputsFile.extension == "json") { "Inputs file must be a json file" }
    }

    @TestFactory
    fun runTests(callback: (InputContext, ExecutionResult, String) -> Unit): Stream<DynamicTest> {
        // The sequence is lazy, so each runner is built only as the stream is consumed.
        return inputs.allContexts().flatMap { streamSteps(callback, it) }.asStream()
    }

    private fun invokeCallback(callback: (InputContext, ExecutionResult, String) -> Unit, context: InputContext, result: ExecutionResult, name: String) {
        callback(context, result, name)
    }

    private fun streamSteps(callback: (InputContext, ExecutionResult, String) -> Unit, context: InputContext): Sequence<DynamicTest> {
        val executionContext = ExecutionContext.create(context.value)
        // The callback receives the context alongside each result and test name.
        return WorkflowRunner(workflows, context = executionContext, settings = context).generateTests { result, name ->
            invokeCallback(callback, context, result, name)
        }
    }
}
