// Stand-in for the com.apiflows.parser library (not available): reads an Arazzo document (YAML or JSON) onto the com.apiflows.model beans with Jackson.
package com.apiflows.parser

import com.apiflows.model.OpenAPIWorkflow
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import java.io.File

class OpenAPIWorkflowParserResult(
    val isValid: Boolean,
    val errors: List<String>,
    val openAPIWorkflow: OpenAPIWorkflow
)

class OpenAPIWorkflowParser {
    fun parse(path: String): OpenAPIWorkflowParserResult {
        val text = try { File(path).readText() } catch (e: Exception) {
            return OpenAPIWorkflowParserResult(false, listOf("Could not read $path: ${e.message}"), OpenAPIWorkflow())
        }
        val mapper = (if (text.trimStart().startsWith("{")) ObjectMapper() else ObjectMapper(YAMLFactory()))
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

        val tree = try { mapper.readTree(text) } catch (e: Exception) {
            return OpenAPIWorkflowParserResult(false, listOf("Invalid syntax: ${e.message}"), OpenAPIWorkflow())
        }
        if (tree == null || !tree.isObject) {
            return OpenAPIWorkflowParserResult(false, listOf("Not an Arazzo document: expected an object at the top level"), OpenAPIWorkflow())
        }

        // Only these four keys are checked for presence here, while the published apiflows parser
        // also validates the workflows and steps and reports those errors.
        val errors = REQUIRED.filter { tree.get(it) == null || tree.get(it).isNull }.map { "'$it' is missing" }.toMutableList()
        val workflow = try { mapper.treeToValue(tree, OpenAPIWorkflow::class.java) } catch (e: Exception) {
            errors.add("Invalid Arazzo document: ${e.message}")
            OpenAPIWorkflow()
        }
        return OpenAPIWorkflowParserResult(errors.isEmpty(), errors, workflow)
    }

    private companion object {
        val REQUIRED = listOf("arazzo", "info", "sourceDescriptions", "workflows")
    }
}
