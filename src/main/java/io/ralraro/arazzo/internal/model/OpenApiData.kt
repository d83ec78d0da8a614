/*
 * Bundles a parsed OpenAPI specification with the feature converted from it and a resolver.
 * loadFromWorkflow finds each OpenAPI source description of a workflow and locates its file next
 * to the workflow file. It parses that file, converts it to a feature and keys the result by the
 * source's name. empty builds a placeholder with a blank specification, feature and resolver.
 */
package io.ralraro.arazzo.internal.model

import com.apiflows.model.OpenAPIWorkflow
import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.core.Feature
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.ContractException
import io.swagger.v3.oas.models.OpenAPI
import java.io.File

data class OpenApiData(val specification: OpenApiSpecification, val feature: Feature, val resolver: Resolver) {
    companion object factory {
        fun empty(): OpenApiData {
            return OpenApiData(
                specification = OpenApiSpecification("", OpenAPI()),
                feature = Feature(name = ""),
                resolver = Resolver()
            )
        }

        fun loadFromWorkflow(file: File, workflow: OpenAPIWorkflow): Map<String, OpenApiData> {
            val openApiSources = workflow.sourceDescriptions.filter { sourceDescription -> sourceDescription.isOpenApi() }

            // associate keeps the last entry when two source descriptions share a name.
            return openApiSources.associate { sourceDescription ->
                val apiName = sourceDescription.name
                // Resolved against the folder of the canonical workflow file: a workflow at
                // /a/flow.yaml with url "api.yaml" gives /a/api.yaml, while a rooted url is used
                // as given.
                val apiFile = file.canonicalFile.resolveSibling(sourceDescription.url)

                when {
                    apiFile.exists() -> apiFile.canonicalPath
                    else -> throw ContractException("Didn't find OpenAPI file ${sourceDescription.url} referenced in ${file.canonicalPath}")
                }.let { filePath ->
                    OpenApiSpecification.fromFile(filePath).let { specification ->
                        val feature = specification.toFeature()
                        apiName to OpenApiData(
                            specification = specification,
                            feature = feature,
                            resolver = feature.scenarios.lastOrNull()?.resolver
                                ?: throw ContractException("Didn't find any operation in OpenAPI file ${sourceDescription.url} referenced in ${file.canonicalPath}")
                        )
                    }
                }
            }
        }
    }
}
