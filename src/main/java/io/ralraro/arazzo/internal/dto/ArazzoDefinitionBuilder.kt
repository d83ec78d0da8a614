/*
 * Collects nodes and edges in the order they are added, merging whole definitions built
 * elsewhere, and turns them into one ArazzoDefinition.
 */
package io.ralraro.arazzo.internal.dto

class ArazzoDefinitionBuilder {
    private val nodes = mutableListOf<NodeBase>()
    private val edges = mutableListOf<Edge>()

    fun add(definition: ArazzoDefinition) {
        nodes += definition.nodes
        edges += definition.edges
    }

    fun add(node: NodeBase) {
        nodes += node
    }

    fun add(edge: Edge) {
        edges += edge
    }

    fun build(): ArazzoDefinition = ArazzoDefinition(nodes.toList(), edges.toList())
}

fun buildArazzoDefinition(block: ArazzoDefinitionBuilder.() -> Unit): ArazzoDefinition =
    ArazzoDefinitionBuilder().apply(block).build()
