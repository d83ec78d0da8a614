/*
 * Resolves an Arazzo step to the OpenAPI scenarios it targets, using the receiver map keyed by
 * source name. The step's operationId is checked first, then its operationPath; whichever is used
 * is parsed into a source name plus an operation reference. That source's feature scenarios are
 * then filtered by operation id, or by path and method, together with request content type. Parse
 * errors and empty matches both surface as ContractException with a breadcrumb.
 */
package io.ralraro.arazzo.internal.model

import com.apiflows.model.Step
import io.ralraro.conversions.convertPathParameterStyle
import io.ralraro.core.Scenario
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.exceptionCauseMessage
import javax.activation.MimeType

internal fun Map<String, OpenApiData>.resolveOperation(step: Step): MatchingData {
    return when {
        step.operationId != null -> {
            // The first segment is dropped; the next two are the source name and the operation id
            val (sourceName, operationName) = runCatching {
                // For example, "$sourceDescriptions.petstore.getPet" yields petstore to getPet;
                // with fewer than three segments the index fails and is rewrapped below, and extra
                // segments are ignored.
                step.operationId!!.split(".").drop(1).let { it[0] to it[1] }
            }.getOrElse { exception ->
                throw ContractException(
                    "Invalid operationId format: ${exceptionCauseMessage(exception)}",
                    breadCrumb = step.operationId!!
                )
            }

            // Map.getValue throws NoSuchElementException, not ContractException, when the source
            // name is not a key.
            val openApiDataForStep = getValue(sourceName)
            val sourceScenarios = openApiDataForStep.feature.scenarios
            val scenarios = findScenariosByOperationId(
                sourceScenarios, operationName, step.requestBody?.contentType
            )

            MatchingData(openApiDataForStep, sourceName, scenarios)
        }

        step.operationPath != null -> {
            val (sourceName, path, method) = parseOperationPath(step.operationPath!!)

            val openApiDataForStep = getValue(sourceName)
            val sourceScenarios = openApiDataForStep.feature.scenarios
            val scenarios = findScenariosByPath(
                sourceScenarios, path, method, step.requestBody?.contentType
            )

            MatchingData(openApiDataForStep, sourceName, scenarios)
        }

        else -> throw ContractException("operationId or operationPath is required")
    }
}

private fun findScenariosByOperationId(
    scenarios: List<Scenario>,
    operationId: String,
    contentType: String?
): List<Scenario> {
    // A missing content type on either side counts as application/json; MimeType.match compares
    // only primary type and subtype (a "*" subtype matches anything), so "application/json;
    // charset=utf-8" still matches.
    val contentMimeType = MimeType(contentType ?: "application/json")
    val matches = scenarios.filter { scenario ->
        val requestMimeType = MimeType(scenario.requestContentType ?: "application/json")
        scenario.operationMetadata?.operationId == operationId &&
            requestMimeType.match(contentMimeType)
    }

    // Every matching scenario is returned, not only the first.
    if (matches.isNotEmpty()) return matches

    throw ContractException(
        "Operation with id $operationId and request content-type $contentMimeType not found",
        breadCrumb = operationId
    )
}

private fun findScenariosByPath(
    scenarios: List<Scenario>,
    path: String,
    method: String,
    contentType: String?

): List<Scenario> {
    val contentMimeType = MimeType(contentType ?: "application/json")
    val matches = scenarios.filter { scenario ->
        val requestMimeType = MimeType(scenario.requestContentType ?: "application/json")
        // The scenario path goes through convertPathParameterStyle and must then equal the decoded
        // step path exactly; the method is compared ignoring case.
        convertPathParameterStyle(scenario.path) == path &&
            scenario.method.equals(method, ignoreCase = true) &&
            requestMimeType.match(contentMimeType)

    }

    if (matches.isNotEmpty()) return matches

    val breadCrumb = "$path - $method"
    throw ContractException(
        "Operation with path: $path, method $method and request content-type $contentMimeType not found",
        breadCrumb = breadCrumb
    )
}

private fun parseOperationPath(operationPath: String): ParsedOperationPath {
    // For example, "$sourceDescriptions.petstore.url#/paths/~1pets~1{id}/get" splits into prefix
    // "$sourceDescriptions.petstore.url" and suffix "~1pets~1{id}/get".
    val (prefix, suffix) = operationPath.split("#/paths/").let {
        if (it.size != 2) throw ContractException("Invalid operation path", breadCrumb = operationPath)
        it[0] to it[1]
    }

    // The second dot segment of the prefix is the source name, "petstore" in the example above.
    val sourceName = prefix.split(".").getOrNull(1)
        ?: throw ContractException("Invalid operation path, failed to parse source name", breadCrumb = operationPath)

    // "~1" is the JSON Pointer escape for "/"
    val (path, method) = suffix.split("/", limit = 2).let { it[0].replace("~1", "/") to it[1] }
    // In the example, path becomes "/pets/{id}" and method becomes "get", since only the first "/"
    // of the suffix splits them.
    return ParsedOperationPath(sourceName, path, method)
}
