/*
 * Orders the flow's edges by a depth-first walk from the node with id "Start", after dropping
 * every edge whose target is "End". Each node is expanded once, and each edge is recorded when it
 * is reached. An edge into a node that was already visited still appears in the result but is not
 * followed again.
 */
package io.ralraro.arazzo.internal.export

import io.ralraro.arazzo.internal.dto.Edge

internal class EdgeWalker(val edges: List<Edge>) {
    private val edgesBySource = mutableMapOf<String, List<Edge>>()
    private val visited = mutableSetOf<String>()
    private val path = mutableListOf<Edge>()

    fun walk(): List<Edge> {
        indexEdgesBySource(edges)
        visit("Start")
        return path.toList()
    }

    private fun indexEdgesBySource(edges: List<Edge>) {
        edgesBySource.clear()
        edgesBySource.putAll(edges.filter { it.target != "End" }.groupBy { it.source })
    }

    private fun visit(nodeId: String) {
        // Stops cycles: a node that is reached again adds no more edges.
        if (nodeId in visited) return
        visited += nodeId
        val outgoing = edgesBySource[nodeId].orEmpty()
        outgoing.forEach { edge ->
            path += edge
            visit(edge.target)
        }
    }
}
