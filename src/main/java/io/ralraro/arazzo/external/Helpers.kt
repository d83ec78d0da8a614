/*
 * Offers top-level functions over the Arazzo internals that load, convert, generate or validate
 * specs and hand back strings, files, maps or Results. Functions taking an optional input file
 * resolve it by one rule: the given file, or else a sibling named after the spec with an
 * _input.json suffix. Only generateSkeletonMermaid skips the existence check; the others fail
 * early through requireInputFile. Flows convert both ways: ArazzoExporter turns a spec and its
 * input into a flow, and ArazzoConverter turns a flow back into a spec file, spec and input, with
 * specs serialized through the shared object mapper.
 */
package io.ralraro.arazzo.external

import io.ralraro.arazzo.internal.coverage.FlowchartGenerator
import io.ralraro.arazzo.internal.example.ExampleGenerator
import io.ralraro.arazzo.internal.export.ArazzoConverter
import io.ralraro.arazzo.internal.export.ArazzoExporter
import io.ralraro.arazzo.internal.export.FlowElement
import io.ralraro.arazzo.internal.matching.ArazzoSpecChecker
import io.ralraro.arazzo.internal.matching.InputValidator
import io.ralraro.arazzo.internal.model.ArazzoSpec
import io.ralraro.arazzo.internal.request.ArazzoSpecGenerator
import io.ralraro.conversions.convertPathParameterStyle
import io.ralraro.core.Result
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import java.io.File

// ── Parsing & Graph ──────────────────────────────────────────────────────────

/** Load all workflows from an Arazzo spec file, returning their IDs and step IDs. */
fun parseArazzoFromFile(file: File): List<ParsedWorkflow> =
    ArazzoSpec.loadValidated(file).toWorkflows().workflows.map { workflow ->
        ParsedWorkflow(
            workflowId = workflow.workflowId,
            steps = workflow.steps.map { ParsedStep(stepId = it.stepId) }
        )
    }

/** Generate a Mermaid flowchart from an Arazzo spec. */
fun generateSkeletonMermaid(file: File, inputFile: File? = null): String {
    // The input file is resolved but its existence is not checked, so a missing sibling input goes
    // to loadValidated unchecked.
    val resolvedInput = defaultInputFile(file, inputFile)
    val workflows = ArazzoSpec.loadValidated(file, resolvedInput).toWorkflows()
    // An empty list is passed as the second FlowchartGenerator argument, so the chart is built
    // from the workflows alone.
    return FlowchartGenerator(workflows, emptyList()).generate()
}

/** Collect OpenAPI data for the steps of all workflows, keeping the first step per key. */
fun getOpenApiData(file: File, inputFile: File? = null): Map<String, ParsedOpenApiData> {
    val resolvedInput = requireInputFile(file, inputFile)
    // Steps from all workflows are grouped by operationId, so an operation used in several steps
    // gives one entry. Groups keep encounter order, and each group has at least one step, so
    // first() always succeeds. If two workflows both call createOrder, the result has a single
    // createOrder key, and its data comes from the earliest of those steps. No workflows or steps
    // gives an empty map.
    return ArazzoSpec.loadValidated(file, resolvedInput)
        .toWorkflows()
        .workflows
        .flatMap { workflow -> workflow.steps }
        .groupBy { it.scenarios.first().operationMetadata?.operationId.orEmpty() }
        .mapValues { (_, steps) ->
            val first = steps.first()
            ParsedOpenApiData(
                pathItem = first.openApiData.specification.openApi.paths[convertPathParameterStyle(first.scenarios.first().path)],
                mediaTypeString = first.requestBodyContentType
            )
        }
}

// ── Workflow Generation ──────────────────────────────────────────────────────

/**
 * Generate a workflow from [rawContent].
 *
 * @return Pair(workflowJson, inputValue)
 */
fun generateWorkflow(rawContent: String, baseDir: File): Pair<String, Value> {
    // The generated workflow object is serialized to JSON here, while the second component is
    // returned as the input Value without change.
    val (workflow, inputs) = ArazzoSpecGenerator.generateFromText(rawContent, baseDir)
    return Pair(FlowElement.FACTORY.objectMapper().writeValueAsString(workflow), inputs)
}

// ── Flow Generation ───────────────────────────────────────────────────────────

/** Convert an Arazzo spec file into a flow. */
fun specificationToFlow(specFile: File, inputFile: File? = null): String {
    val resolvedInput = requireInputFile(specFile, inputFile)
    return ArazzoExporter(
        contractFile = specFile,
        inputFile    = resolvedInput
    ).exportFlow()
}

/** Convert a workflow JSON string + input Value into a flow. */
fun specificationToFlow(specContent: String, inputContent: Value, baseDir: File): String =
    ArazzoExporter.exportFlowFromContent(specContent, inputContent, baseDir)

// ── Flow → Specification (Conversion) ────────────────────────────────────────

/**
 * Convert a flow back to Arazzo specification format.
 */
fun flowToSpecification(flow: String, baseDir: File): FlowToSpecData {
    // The converter chooses the spec file from baseDir. This function only serializes the spec and
    // writes no file itself.
    val (specFile, spec, input) = ArazzoConverter(flow, baseDir).convert()
    val specJson = FlowElement.FACTORY.objectMapper().writeValueAsString(spec)
    return FlowToSpecData(specFile, specJson, input)
}

/**
 * Convert a flow to spec and write both the spec and its input file.
 * Returns the written spec [File].
 */
fun saveFlowToFile(flow: String, outDir: File): File {
    // Conversion runs before mkdirs, so a flow that fails to convert makes this function create no
    // directory.
    val (specFile, spec, input) = ArazzoConverter(flow, outDir).convert()
    outDir.mkdirs()
    val specJson      = FlowElement.FACTORY.objectMapper().writeValueAsString(spec)
    specFile.writeText(specJson)
    // Passing null forces the sibling _input.json name, so a later call given only the spec file
    // finds this input.
    defaultInputFile(specFile, null).writeText(input.toStringLiteral())
    return specFile
}

// ── Flow & Example Generation ─────────────────────────────────────────────────

/** Convert an Arazzo spec file into a flow. */
fun generateFlow(specFile: File, inputFile: File?): String {
    // Does the same as specificationToFlow with a File, except that inputFile has no default and
    // must be given, even if only as null.
    val resolvedInput = requireInputFile(specFile, inputFile)
    return ArazzoExporter(
        contractFile = specFile,
        inputFile    = resolvedInput
    ).exportFlow()
}

/** Generate example features and stubs with their base URLs. */
fun generateExamples(specFile: File, inputFile: File? = null): List<ExampleData> {
    val resolvedInput = requireInputFile(specFile, inputFile)
    return ExampleGenerator(specFile, resolvedInput).generateExamples().map { generated ->
        ExampleData(feature = generated.feature, scenarioStub = generated.content, baseUrl = generated.baseUrl)
    }
}

// ── Validation ────────────────────────────────────────────────────────────────

/** Validate an Arazzo spec file together with its input file. */
fun validateArazzoSpecification(specFile: File, inputFile: File? = null): Result {
    val resolvedInput = requireInputFile(specFile, inputFile)
    // Uses load instead of loadValidated, so a spec that fails loadValidated's checks still
    // reaches ArazzoSpecChecker, which checks it together with the input file.
    val spec = ArazzoSpec.load(specFile)
    return ArazzoSpecChecker(spec, resolvedInput).checkSpec()
}

/**
 * Validate [inputValue] against the inputs declared in [specFile].
 */
fun validateInputs(specFile: File, inputValue: JSONObjectValue): Result =
    InputValidator.validate(specFile, inputValue)

// ── Internal helpers ──────────────────────────────────────────────────────────

private fun defaultInputFile(file: File, inputFile: File?): File =
    inputFile ?: file.resolveSibling("${file.nameWithoutExtension}_input.json")

/**
 * Fails with an IllegalStateException naming the canonical path when the resolved file is missing.
 * For example, a spec orders.arazzo.json with no input argument resolves to
 * orders.arazzo_input.json in the same directory.
 */
private fun requireInputFile(file: File, inputFile: File?): File {
    val resolved = defaultInputFile(file, inputFile)
    check(resolved.exists()) {
        "Input file not found at ${resolved.canonicalPath}"
    }
    return resolved
}
