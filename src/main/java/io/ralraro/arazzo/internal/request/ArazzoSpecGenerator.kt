/*
 * Builds an Arazzo specification from a workflow file by inferring each workflow's inputs from the
 * OpenAPI operations its steps call. The constructor parses the workflow, loads its source
 * descriptions and merges their resolvers into one. generate() walks every workflow's steps from
 * last to first, chaining the bound outputs and required inputs through a StepContext. It then
 * fills in workflow input schemas, success criteria and component schemas on the parsed model. It
 * returns that model with a generated sample of the inputs.
 */
package io.ralraro.arazzo.internal.request

import com.apiflows.model.Components
import com.apiflows.model.Criterion
import com.apiflows.model.Info
import com.apiflows.model.OpenAPIWorkflow
import com.apiflows.model.Step
import com.apiflows.model.Workflow
import com.apiflows.parser.OpenAPIWorkflowParser
import io.ralraro.arazzo.internal.keypath.PathValues
import io.ralraro.arazzo.internal.model.OpenApiData
import io.ralraro.arazzo.internal.model.resolveOperation
import io.ralraro.arazzo.internal.model.checkLicense
import io.ralraro.conversions.APIKeyInHeaderSecurityScheme
import io.ralraro.conversions.APIKeyInQueryParamSecurityScheme
import io.ralraro.conversions.BasicAuthSecurityScheme
import io.ralraro.conversions.BearerSecurityScheme
import io.ralraro.conversions.CompositeSecurityScheme
import io.ralraro.conversions.NoSecurityScheme
import io.ralraro.conversions.OpenAPISecurityScheme
import io.ralraro.core.HttpPathPattern
import io.ralraro.core.HttpRequestPattern
import io.ralraro.core.NoBodyPattern
import io.ralraro.core.Resolver
import io.ralraro.core.Scenario
import io.ralraro.core.log.consoleDebug
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.QueryParameterArrayPattern
import io.ralraro.core.pattern.QueryParameterScalarPattern
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.pattern.withoutOptionality
import io.ralraro.core.pattern.withoutPatternDelimiters
import io.ralraro.core.value.JSONObjectValue
import io.swagger.v3.oas.models.media.Schema
import java.io.File

/**
 * The parsed workflow is mutated in place by generate(), so repeated calls append success criteria
 * again.
 */
class ArazzoSpecGenerator(private val file: File) {
    init {
        require(file.exists()) { "File ${file.canonicalPath} does not exist" }
        require(file.isFile) { "File ${file.canonicalPath} is not a file" }
    }

    private val openApiWorkflow: OpenAPIWorkflow = OpenAPIWorkflowParser().parse(file.canonicalPath).openAPIWorkflow
    /**
     * The map must hold at least one document, because schema conversion always uses the first
     * one.
     */
    private val openApiSources: Map<String, OpenApiData> = OpenApiData.loadFromWorkflow(file, openApiWorkflow)

    /**
     * Type definitions from all loaded documents are merged; when two documents define the same
     * alias, the one folded later wins.
     */
    private val resolver = openApiSources.values.fold(Resolver()) { acc, openApiData -> acc.copy(newPatterns = acc.newPatterns + openApiData.resolver.newPatterns) }

    fun generate(): Pair<OpenAPIWorkflow, JSONObjectValue> {
        logger.log("Reading and Generating Arazzo Specification from ${file.path}")
        logger.boundary()

        // Workflows are visited in reverse, so the accumulated list runs from last workflow to
        // first; one that fails the license check is left out rather than stopping the run.
        val extrapolated = openApiWorkflow.workflows.reversed().fold(emptyList<ExtrapolatedWorkflow>()) { acc, workflow ->
            logger.log("Extrapolating Workflow ${workflow.workflowId}")
            if (checkLicense()) {
                acc + ExtrapolatedWorkflow(workflow.workflowId, buildWorkflowInputs(workflow))
            }
            else {
                logger.log("Failed to generate Workflow ${workflow.workflowId}, License Limit Exceeded\n")
                acc
            }
        }

        // For each workflow this yields step paths and the input names each step needs.
        val workflowToInputs = WorkflowExtrapolator(openApiWorkflow).extrapolateWorkflows()

        // Each workflow name maps to an object holding a "DEFAULT" entry with all its inputs, plus
        // one entry per joined step path. Each of those holds only that step's required inputs;
        // for example, a step needing just "petId" gets an object with only that key.
        val inputsPattern = JSONObjectPattern(
            extrapolated.associateBy(
                { it.name },
                { workflow ->
                    val pathInput = workflowToInputs[workflow.name].orEmpty().associateBy(
                        { PathValues.joinPath(it.basePath, it.path) },
                        { step -> JSONObjectPattern(workflow.pattern.filterKeys(step.requiredInputs::contains)) })
                    // The "DEFAULT" key comes first, so a step path equal to "DEFAULT" would
                    // replace it.
                    val value = mapOf("DEFAULT" to JSONObjectPattern(workflow.pattern))

                    JSONObjectPattern(value + pathInput)
                })
        )

        // Produces the sample input document with the merged resolver, so aliases from any source
        // can be generated.
        val value = inputsPattern.generate(resolver)
        // Every workflow's inputs are merged into one object just to find the aliases they reach;
        // on a duplicate key the later map wins.
        val typeAliases = collectTypeAliases(JSONObjectPattern(extrapolated.map { it.pattern }.fold(emptyMap()) { acc, map -> acc + map }))

        // Existing components are kept and only their inputs are replaced with schemas for the
        // collected aliases.
        openApiWorkflow.components = (openApiWorkflow.components ?: Components()).apply {
            inputs = toOpenApiSchemas(typeAliases)
        }

        // A default title and version are added only when the workflow has no info block.
        openApiWorkflow.info = openApiWorkflow.info ?: Info().apply {
            title = file.nameWithoutExtension + " Spec"
            version = "1.0.0"
        }

        return Pair(openApiWorkflow, value)
    }

    /**
     * Walks steps from last to first so that StepContext sees each step's outputs before the
     * earlier steps' inputs. It records the remaining "$inputs" pattern as the workflow's input
     * schema and returns it.
     */
    private fun buildWorkflowInputs(workflow: Workflow): Map<String, Pattern> {
        val context = workflow.steps.reversed().fold(StepContext(resolver)) { acc, step ->
            consoleLog("Extrapolating Step ${step.stepId}")
            if (checkLicense()) extrapolateStep(step, acc)
            else {
                consoleLog("Failed to generate Step ${step.stepId}, License Limit Exceeded\n")
                acc
            }
        }

        val inputs = context.inputs("\$inputs")
        workflow.inputs = toOpenApiSchema(JSONObjectPattern(inputs))

        return inputs
    }

    /**
     * Registers one step in the context, response body and headers as outputs and request body,
     * security and parameters as inputs, and adds a success criterion on the chosen status.
     */
    private fun extrapolateStep(step: Step, context: StepContext): StepContext {
        val scenario = selectScenario(step)
        val requestPattern = scenario.httpRequestPattern
        val responsePattern = scenario.httpResponsePattern
        val responseHeadersPattern = JSONObjectPattern(responsePattern.headersPattern.pattern)
        // Falls back to JSON when the scenario declares no request content type.
        val contentType = scenario.requestContentType ?: "application/json"

        val params = collectRequestParams(requestPattern, step)
        val (securityPattern, authBinder) = buildSecurityPatterns(requestPattern.securitySchemes, step)

        // The criterion checks for the exact status of the selected scenario, usually its first
        // 2xx response.
        step.successCriteria.add(Criterion().apply {
            condition = "\$statusCode == ${scenario.status}"
            type = "simple"
        })

        val bodyBinder = StepOutputBinder(step, responsePattern.body, resolver, "response.body")
        val headersBinder = StepOutputBinder(step, responseHeadersPattern, resolver, "response.headers")

        return context
            .withOutput("\$steps.${step.stepId}.outputs",
                responsePattern.body,
                bodyBinder
            )
            .withOutput("\$steps.${step.stepId}.outputs",
                responseHeadersPattern,
                headersBinder
            )
            .withInput(
                step.stepId,
                requestPattern.body,
                StepRequestBodyBinder(step, contentType)
            )
            .withInput(step.stepId, securityPattern, authBinder)
            .withParams(step.stepId, params)
    }

    /**
     * Converts with the first loaded document's feature, whichever source the pattern came from.
     */
    private fun toOpenApiSchema(pattern: Pattern): Schema<*> {
        return openApiSources.values.first().feature.toOpenApiSchema(pattern)
    }

    /**
     * Prefers the first 2xx scenario of the resolved operation and otherwise takes the first one.
     * It throws if the operation has no scenarios. Request and response bodies are resolved one
     * hop so that a top-level alias becomes its actual pattern.
     */
    private fun selectScenario(step: Step): Scenario {
        val bundle = openApiSources.resolveOperation(step)
        val candidates = bundle.scenarios
        val selected = candidates.firstOrNull { it.isA2xxScenario() } ?: candidates.first()
        consoleDebug("Selected ${selected.apiDescription} for extrapolation for step ${step.stepId}")
        return selected.copy(
            httpRequestPattern = selected.httpRequestPattern.copy(body = resolvedHop(selected.httpRequestPattern.body, selected.resolver)),
            httpResponsePattern = selected.httpResponsePattern.copy(body = resolvedHop(selected.httpResponsePattern.body, selected.resolver))
        )
    }

    /**
     * Gathers path, then query, then header parameters, each bound to the step by location.
     */
    private fun collectRequestParams(request: HttpRequestPattern, step: Step): List<ParamRequest> = mutableListOf<ParamRequest>().apply {
        addAll(collectPathParams(request.httpPathPattern, step))
        addAll(collectMapParams(request.httpQueryParamPattern.queryPatterns, step, ParameterLocation.QUERY))
        addAll(collectMapParams(request.headersPattern.pattern, step, ParameterLocation.HEADER))
    }

    /**
     * A null path pattern yields no parameters.
     */
    private fun collectPathParams(path: HttpPathPattern?, step: Step): List<ParamRequest> =
        path?.pathSegmentPatterns.orEmpty().mapNotNull { segment ->
            when {
                // Literal segments and segments without a key are not parameters, so they produce
                // nothing.
                segment.pattern is ExactValuePattern || segment.key == null -> null
                else -> ParamRequest(
                    key = segment.key ?: "",
                    pattern = segment.pattern,
                    extractor = StepParameterBinder(step, ParameterLocation.PATH, segment.key ?: "")
                )
            }
        }

    /**
     * Keeps the pattern key as given while the binder gets the name with its optionality marker
     * removed.
     */
    private fun collectMapParams(map: Map<String, Pattern>, step: Step, location: ParameterLocation): List<ParamRequest> =
        map.map { createParamRequest(step, it.key, it.value, location) }

    private fun createParamRequest(step: Step, name: String, pattern: Pattern, location: ParameterLocation): ParamRequest =
        ParamRequest(
            key = name,
            pattern = pattern,
            extractor = StepParameterBinder(step, location, withoutOptionality(name))
        )

    /**
     * Returns the pattern for the step's credentials and the binder that writes them. With more
     * than one scheme the pattern is an AnyPattern of one object per scheme.
     */
    private fun buildSecurityPatterns(
        schemes: List<OpenAPISecurityScheme>,
        step: Step
    ): Pair<Pattern, StepAuthBinder> {
        if (schemes.size == 1 && schemes.single() is NoSecurityScheme) {
            return Pair(NoBodyPattern, StepAuthBinder(step, emptyList()))
        }

        val pattern = schemes
            .map { scheme -> JSONObjectPattern(securityPatternsFor(scheme)) }
            .let { AnyPattern(it, extensions = emptyMap()) }

        // The binder receives, per scheme, the names it must treat as query parameters, in the
        // same order as the pattern's options.
        val authBinder = StepAuthBinder(step, schemes.map { scheme -> securityParamNames(scheme) })

        return Pair(pattern, authBinder)
    }

    /**
     * Only query-string API keys contribute names. A composite scheme contributes the union of its
     * nested schemes' names, and every other scheme contributes none.
     */
    private fun securityParamNames(scheme: OpenAPISecurityScheme): Set<String> = when (scheme) {
        is APIKeyInHeaderSecurityScheme -> emptySet()
        is APIKeyInQueryParamSecurityScheme -> setOf(scheme.name)
        is BearerSecurityScheme -> emptySet()
        is BasicAuthSecurityScheme -> emptySet()
        is CompositeSecurityScheme -> scheme.schemes.fold(emptySet<String>()) { acc, nested -> acc + securityParamNames(nested) }
        else -> emptySet()
    }

    /**
     * Bearer and basic schemes both map to the "Authorization" key. Inside a composite, a later
     * nested scheme replaces an earlier one with the same key, and any scheme type not listed
     * throws.
     */
    private fun securityPatternsFor(scheme: OpenAPISecurityScheme): Map<String, Pattern> = when (scheme) {
        is APIKeyInHeaderSecurityScheme ->
            mapOf(scheme.name to ParameterPattern.create(scheme))
        is APIKeyInQueryParamSecurityScheme ->
            mapOf(scheme.name to ParameterPattern.create(scheme))
        is BearerSecurityScheme ->
            mapOf("Authorization" to ParameterPattern.create(scheme))
        is BasicAuthSecurityScheme ->
            mapOf("Authorization" to ParameterPattern.create(scheme))
        is CompositeSecurityScheme ->
            scheme.schemes.fold(emptyMap()) { acc, nested -> acc + securityPatternsFor(nested) }
        else -> throw UnsupportedOperationException("Unsupported OpenAPISecurityScheme: ${scheme.javaClass.name}")
    }

    // Collects the type aliases reachable from the pattern, resolving each deferred alias only once.
    private fun collectTypeAliases(pattern: Pattern, aliases: Set<String> = emptySet()): Set<String> {
        // Each branch returns the pattern to descend into next, or null to stop, together with the
        // alias set to carry forward.
        val (next, nextAliases) = when (pattern) {
            is JSONObjectPattern -> null to aliases + pattern.pattern.values.flatMap { collectTypeAliases(it, aliases) }
            is ListPattern -> pattern.pattern to aliases
            is DeferredPattern -> when {
                // An alias already on the current path is not resolved again, which stops
                // self-referencing types from recursing forever. Sibling object fields do not
                // share this set, and their results are merged by union.
                aliases.contains(pattern.typeAlias) -> null to aliases
                else -> resolvedHop(pattern, resolver) to aliases + pattern.typeAlias
            }
            is QueryParameterScalarPattern -> pattern.pattern to aliases
            is QueryParameterArrayPattern -> pattern.pattern.single() to aliases
            else -> null to aliases
        }

        // When no further pattern is returned, the set gathered so far is the result.
        return next?.let { collectTypeAliases(it, nextAliases) } ?: nextAliases
    }

    /**
     * Looks each alias up in the merged resolver and keys the resulting schema by the name with
     * pattern delimiters removed.
     */
    private fun toOpenApiSchemas(names: Set<String>): Map<String, Schema<*>> = names.associate {
        val pattern = resolver.getPattern(it)
        withoutPatternDelimiters(it) to toOpenApiSchema(pattern)
    }

    /**
     * Makes a generator from in-memory text by writing it to a fixed "temp.arazzo.yaml" in the
     * given directory, replacing any file of that name there.
     */
    companion object {
        fun generateFromText(text: String, directory: File): Pair<OpenAPIWorkflow, JSONObjectValue> {
            val tempFile = directory.resolve("temp.arazzo.yaml")
            tempFile.writeText(text)
            try {
                return ArazzoSpecGenerator(tempFile).generate()
            } finally {
                // The temporary file is deleted whether generation succeeds or throws.
                tempFile.delete()
            }
        }
    }
}
