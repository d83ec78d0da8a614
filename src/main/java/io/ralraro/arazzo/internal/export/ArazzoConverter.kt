/*
 * Converts a serialized flow graph into an Arazzo document, its initial inputs and the output file
 * for it. convert first orders the edges with EdgeWalker. It then registers every workflow node
 * before any edge, so workflows come before the steps and actions that look them up. Next it wraps
 * edge endpoints in the order they are reached. The wrappers are folded into one OpenAPIWorkflow
 * in insertion order. Source descriptions come from the OpenAPI files of the step nodes, and the
 * inputs come from the Start node.
 */
package io.ralraro.arazzo.internal.export

import com.apiflows.model.OpenAPIWorkflow
import com.apiflows.model.SourceDescription
import io.ralraro.arazzo.internal.dto.ArazzoDefinition
import io.ralraro.arazzo.internal.dto.CircleData
import io.ralraro.arazzo.internal.dto.CircleNode
import io.ralraro.arazzo.internal.dto.NodeBase
import io.ralraro.arazzo.internal.dto.StepNode
import io.ralraro.arazzo.internal.dto.WorkflowNode
import io.ralraro.arazzo.internal.keypath.PathValues
import io.ralraro.core.value.Value
import java.io.File
import java.util.Locale

class ArazzoConverter(
    spec: String,
    private val outputDir: File,
) {
    private val definition: ArazzoDefinition = ArazzoDefinition.fromString(spec)
    private val nodesById: Map<String, NodeBase> = definition.nodes.associateBy { it.id }

    fun convert(): Triple<File, OpenAPIWorkflow, Value> {
        val orderedEdges = EdgeWalker(definition.edges).walk()
        // The Start node must exist and be a CircleNode, because it supplies both the inputs and
        // the output file name.
        val startNode = nodesById["Start"] as? CircleNode ?: throw IllegalArgumentException("Start node not found in the flow")
        // The insertion order of linkedMapOf sets the apply order, and the first wrapper
        // registered for an id is kept.
        val flowElements = linkedMapOf<String, FlowElement>()

        definition.nodes.filterIsInstance<WorkflowNode>().forEach { workflowNode ->
            flowElements[workflowNode.id] = WorkflowDataWrapper(workflowNode)
        }

        orderedEdges.forEach { edge ->
            if (flowElements.containsKey(edge.source).not()) {
                val sourceNode = nodesById[edge.source] ?: throw IllegalArgumentException("Source node not found: ${edge.source}")
                // If the source wraps to null, which happens for End, the rest of the edge is
                // skipped, target included.
                val wrapped = FlowElement.create(sourceNode, edge.sourceHandle) ?: return@forEach
                flowElements[edge.source] = wrapped
            }
            if (flowElements.containsKey(edge.target).not()) {
                val targetNode = nodesById[edge.target] ?: throw IllegalArgumentException("Target node not found: ${edge.target}")
                val wrapped = FlowElement.create(targetNode, edge.targetHandle) ?: return@forEach
                flowElements[edge.target] = wrapped
            }
        }

        var accumulator = OpenAPIWorkflow()
        // Each apply receives the workflow returned by the previous element.
        flowElements.values.forEach { fe -> accumulator = fe.apply(accumulator) }

        val openApiDescriptions = buildSourceDescriptions()
        accumulator.sourceDescriptions =
            distinctDescriptions(openApiDescriptions + accumulator.sourceDescriptions)

        val inputs = PathValues.toValue(startNode.data.inputJson)

        val outputFile = resolveOutputFile(startNode.data)

        return Triple(outputFile, accumulator, inputs)
    }

    private fun resolveOutputFile(circleData: CircleData): File {
        // The first workflow node in definition order gives the fallback name. Without any
        // workflow node, the fallback is "Generated".
        val workflowId = nodesById.values
            .filterIsInstance<WorkflowNode>()
            .firstOrNull()
            ?.data
            ?.workflowId
            ?: "Generated"

        val baseName = circleData.arazzoSpec?.let { File(it).nameWithoutExtension } ?: workflowId
        // For example, arazzoSpec "flows/orders.arazzo.yaml" gives base "orders.arazzo" and the
        // file "orders.arazzo.yaml". A workflowId "checkout" gives "checkout.arazzo.yaml".
        val fileBase = if (baseName.endsWith(".arazzo")) baseName else "$baseName.arazzo"
        return outputDir.resolve("$fileBase.yaml")
    }

    private fun buildSourceDescriptions(): List<SourceDescription> {
        val openApiFiles = definition.nodes
            .filterIsInstance<StepNode>()
            .map { step ->
                val rawPath = step.data.openApiFile.trim()
                // Relative paths are resolved against outputDir and then made canonical. This way,
                // the same file reached by different spellings collapses to one entry in the set.
                val file = File(rawPath)
                (if (file.isAbsolute) file else File(outputDir, rawPath)).canonicalFile
            }
            .toSet()

        return openApiFiles.map { file ->
            SourceDescription().apply {
                name = toApiName(file)
                url = relativeUrl(file, outputDir)
                type = "openapi"
            }
        }
    }

    private fun relativeUrl(target: File, baseDir: File): String {
        val targetPath = target.canonicalPath
        val basePath = baseDir.canonicalPath

        // For example, outputDir /work/out and file /work/out/api/orders.yaml give
        // "./api/orders.yaml" with forward slashes. Files outside keep their absolute path.
        return if (targetPath.startsWith(basePath)) {
            val relativePath = target.canonicalFile.relativeTo(baseDir.canonicalFile).invariantSeparatorsPath
            "./$relativePath"
        } else {
            target.canonicalFile.invariantSeparatorsPath
        }
    }

    private fun toApiName(file: File): String {
        val base = file.nameWithoutExtension
        // For example, orders.yaml gives "OrdersApi". Locale.ROOT makes the uppercasing
        // independent of the default locale.
        val capitalized = base.replaceFirstChar { it.uppercase(Locale.ROOT) }
        return "${capitalized}Api"
    }

    private fun distinctDescriptions(descriptions: List<SourceDescription>): List<SourceDescription> {
        val seen = mutableSetOf<String>()
        val result = mutableListOf<SourceDescription>()
        descriptions.forEach { description ->
            val key = "${description.name}${description.url}${description.type}"
            if (seen.add(key)) {
                result += description
            }
        }
        return result
    }
}
