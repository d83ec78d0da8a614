/*
 * Loads an Arazzo workflow document and turns it into runtime workflow models. `Loader.load`
 * parses the file and throws `ContractException` on parse errors. It then loads the referenced
 * OpenAPI sources and converts the `components.inputs` schemas into patterns. One shared
 * `Resolver` covers those patterns and every source's patterns, and it ignores unexpected keys.
 * `loadValidated` adds a checker pass on top of `load`. `toWorkflows` then maps each parsed
 * workflow into an `ArazzoWorkflow`, merging workflow-level parameters and actions into every step
 * and resolving each step's operation and base URL against the loaded sources.
 */
package io.ralraro.arazzo.internal.model

import com.apiflows.model.Criterion
import com.apiflows.model.FailureAction
import com.apiflows.model.OpenAPIWorkflow
import com.apiflows.model.RequestBody
import com.apiflows.model.Step
import com.apiflows.model.SuccessAction
import com.apiflows.model.Workflow
import com.apiflows.parser.OpenAPIWorkflowParser
import com.apiflows.parser.OpenAPIWorkflowParserResult
import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.arazzo.internal.matching.ArazzoSpecChecker
import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.core.NoBodyValue
import io.ralraro.core.Resolver
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.withLogger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.IgnoreUnexpectedKeys
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.parsedJSONArray
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.pattern.parsedValue
import io.ralraro.core.pattern.withPatternDelimiters
import io.ralraro.core.utilities.Flags
import io.ralraro.core.value.Value
import io.swagger.v3.oas.models.Components
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.media.Schema
import java.io.File

/**
 * `patterns` holds only the converted component inputs, while `resolver` also knows every OpenAPI
 * source's patterns.
 */
class ArazzoSpec(
    val workflow: OpenAPIWorkflow,
    val specs: Map<String, OpenApiData>,
    val resolver: Resolver,
    val file: File,
    val patterns: Map<String, Pattern> = emptyMap()
) {
    companion object loader {
        fun load(file: File): ArazzoSpec {
            val result = OpenAPIWorkflowParser().parse(file.canonicalPath)

            if (!result.isValid) {
                throw ContractException(
                    formatErrors(result, file.canonicalPath),
                    file.canonicalPath
                )
            }

            val openApiSources: Map<String, OpenApiData> =
                OpenApiData.loadFromWorkflow(file, result.openAPIWorkflow)

            // Keys are wrapped with pattern delimiters after conversion, so they match the keys
            // the resolver uses for named patterns.
            val inputPatterns: Map<String, Pattern> =
                result.openAPIWorkflow.components?.inputs?.mapValues { (name, schema) ->
                    toPattern(name, schema)
                }?.mapKeys { (name, _) ->
                    withPatternDelimiters(name)
                } ?: emptyMap()

            // Map `+` keeps the right-hand value on a key clash. A source pattern therefore
            // replaces an input pattern of the same delimited name, and a later source replaces an
            // earlier one.
            val allKnownPatterns =
                openApiSources.values.fold(inputPatterns) { acc, source -> acc + source.resolver.newPatterns }

            return ArazzoSpec(
                workflow = result.openAPIWorkflow,
                specs = openApiSources,
                resolver = Resolver(newPatterns = allKnownPatterns).withUnexpectedKeyCheck(IgnoreUnexpectedKeys),
                file = file,
                patterns = inputPatterns
            )
        }

        fun loadValidated(file: File, failureSummaryFile: File? = null): ArazzoSpec {
            val spec = load(file)
            // The flag defaults to true, so validation is skipped only when `ARAZZO_VALIDATE` is
            // explicitly set to false.
            if(!Flags.getBooleanValue("ARAZZO_VALIDATE", true)) return spec

            val validationResult = ArazzoSpecChecker(spec, failureSummaryFile).checkSpec()
            if(validationResult.isSuccess()) return spec

            // The header is logged before `throwOnFailure`, so it appears ahead of the failure
            // report that call produces.
            consoleLog(
                """
                    Arazzo Specification ${file.nameWithoutExtension} is Invalid
                    Fix the errors using the validate command and try again, ERRORS:
                    """.trimIndent() + "\n"
            )

            validationResult.throwOnFailure()
            return spec
        }

        private fun formatErrors(result: OpenAPIWorkflowParserResult, path: String): String {
            val prefix = "Could not parse contract $path, please validate the syntax\n"
            // With at least one non-null error, the errors follow the prefix one per line.
            // Otherwise the message is the prefix alone.
            if (result.errors.filterNotNull().isNotEmpty()) {
                return result.errors.joinToString("\n", prefix = prefix)
            }
            return prefix
        }

        private fun toPattern(name: String, schema: Schema<*>): Pattern {
            // The single schema is wrapped in a throwaway `OpenAPI` whose only component is that
            // schema, so the OpenAPI converter can parse it on its own.
            val openAPI = OpenAPI().apply { components = Components().apply { this.schemas = mapOf(name to schema) } }
            // The parsed map is keyed by the delimited name, and `getValue` throws if the
            // converter produced no entry under that key.
            return withLogger(verbose) { parseSchemas(name, openAPI) }.getValue(withPatternDelimiters(name))
        }

        private fun parseSchemas(name: String, openAPI: OpenAPI): Map<String, Pattern> {
            // The specification is named `Arazzo.Inputs.<name>`, which tells these synthetic input
            // specifications apart from the real sources.
            return OpenApiSpecification("Arazzo.Inputs.$name", openAPI).parseUnreferencedSchemas()
        }
    }

    fun toWorkflows(): ArazzoWorkflows {
        return ArazzoWorkflows(workflow.workflows.map(::toWorkflowDef))
    }

    private fun toWorkflowDef(workflow: Workflow): ArazzoWorkflow {
        val onSuccessActions: List<ArazzoSuccessAction> = workflow.successActions.map(::toSuccessAction)
        val onFailureActions: List<ArazzoFailureAction> = workflow.failureActions.map(::toFailureAction)
        val workflowLevelParameters: List<Parameter> = workflow.parameters.orEmpty().map(::toParameterDef)
        // Every step receives the same workflow-level parameters and actions, and `toStepDef`
        // merges them with the step's own, which win on the same name (and location).
        val steps: List<ArazzoStep> = workflow.steps.map { toStepDef(it, workflowLevelParameters, onSuccessActions, onFailureActions) }

        return ArazzoWorkflow(
            workflowId = workflow.workflowId,
            summary = workflow.summary,
            description = workflow.description,
            inputs = toPattern(workflow.workflowId, workflow.inputs),
            dependsOn = workflow.dependsOn.orEmpty(),
            steps = steps,
            outputs = workflow.outputs.orEmpty(),
            resolver = this.resolver
        )
    }

    private fun toStepDef(
        step: Step, workflowLevelParameters: List<Parameter>, workflowLevelSuccessActions: List<ArazzoSuccessAction>, workflowLevelFailureActions: List<ArazzoFailureAction>
    ): ArazzoStep {
        // This lookup runs again inside `resolveBaseUrl` for the same step.
        val resolvedOperation = this.specs.resolveOperation(step)

        return ArazzoStep(
            description = step.description,
            stepId = step.stepId,
            operationId = step.operationId,
            operationPath = step.operationPath,
            workflowId = step.workflowId,
            openApiData = resolvedOperation.apiData,
            scenarios = resolvedOperation.scenarios,
            requestBodyContentType = step.requestBody?.contentType,
            requestBody = step.requestBody.toRequestBodyValue(),
            parameters = (step.parameters.map(::toParameterDef) + workflowLevelParameters).distinctBy { it.name to it.type },
            successCriteria = step.successCriteria.map(::toCriterionDef),
            onSuccess = (step.onSuccess.map(::toSuccessAction) + workflowLevelSuccessActions).distinctBy { it.name },
            onFailure = (step.onFailure.map(::toFailureAction) + workflowLevelFailureActions).distinctBy { it.name },
            outputs = step.outputs.orEmpty(),
            apiInformation = this.resolveBaseUrl(step),
        )
    }

    private fun toParameterDef(parameter: com.apiflows.model.Parameter): Parameter {
        return Parameter(parameter.name, ParameterType.parse(parameter.`in`), parameter.value)
    }

    private fun toSuccessAction(successAction: SuccessAction): ArazzoSuccessAction {
        return ArazzoSuccessAction(
            successAction.name,
            ActionType.parse(successAction.type),
            successAction.stepId, successAction.workflowId,
            successAction.criteria.map(::toCriterionDef)
        )
    }

    private fun toFailureAction(failureAction: FailureAction): ArazzoFailureAction {
        return ArazzoFailureAction(
            name = failureAction.name,
            type = ActionType.parse(failureAction.type),
            stepId = failureAction.stepId,
            workflowId = failureAction.workflowId,
            criteria = failureAction.criteria.map(::toCriterionDef),
            retryLimit = failureAction.retryLimit ?: 1,
            retryAfterMs = failureAction.retryAfter?.let { it * 1000 } ?: 0
        )
    }

    private fun toCriterionDef(criterion: Criterion): Criteria {
        return Criteria(
            condition = criterion.condition,
            context = criterion.context,
            type =
                criterion.type?.let { CriteriaType.fromValue(it) }
                ?: CriteriaType.SIMPLE,
        )
    }

    private fun RequestBody?.toRequestBodyValue(): Value {
        val objectMapper = ObjectMapper()

        // Maps and lists are serialised to JSON text and then reparsed into Ralraro values. A
        // string goes through `parsedValue`. Any other payload type, or a missing body, becomes
        // `NoBodyValue`.
        return when (val payload = this?.payload) {
            null -> NoBodyValue
            is Map<*, *> -> parsedJSONObject(objectMapper.writeValueAsString(payload))
            is List<*> -> parsedJSONArray(objectMapper.writeValueAsString(payload))
            is String -> parsedValue(payload)
            else -> NoBodyValue
        }
    }

    private fun resolveBaseUrl(step: Step): ApiInformation {
        val (apiSpec, sourceName, scenarios) = this.specs.resolveOperation(step)
        val urls = apiSpec.specification.servers.map { it.url }

        // The server index defaults to 0.
        val serverIndex = Flags.getLongValue("SERVER_URL_INDEX")?.toInt() ?: 0
        val arazzoHostUrl = Flags.getStringValue("ARAZZO_HOST")
            ?.let { host -> Flags.getStringValue("ARAZZO_PORT")?.let { "http://$host:$it" } }

        val baseUrl = when {
            // A host and port given (ARAZZO_HOST/ARAZZO_PORT) win over the OAS server, keeping
            // that server's path. With neither available the step fails to load.
            arazzoHostUrl != null -> arazzoHostUrl + (urls.getOrNull(serverIndex)?.let { java.net.URI(it).path.orEmpty().trimEnd('/') } ?: "")
            urls.isNotEmpty() && serverIndex in urls.indices -> urls[serverIndex]
            else -> throw ContractException(
                """
                Unable to determine base URL for ${sourceName}. Provide a URL in OAS with a valid server index 
                or set the default host and port.
                """.trimIndent(),
                sourceName
            )
        }

        // `first` throws if no OpenAPI source description has this name. The matching
        // description's URL is recorded alongside the base URL.
        val sourceDescriptionUrl = workflow.sourceDescriptions.first { it.isOpenApi && it.name == sourceName }.url
        return ApiInformation(sourceName, baseUrl, sourceDescriptionUrl, scenarios.firstOrNull()?.operationMetadata?.operationId, scenarios.firstOrNull()?.requestContentType)
    }
}
