/*
 * Orders workflows so that each one comes after the workflows named in its dependsOn, keeping
 * document order otherwise. A dependsOn entry naming no workflow of the spec is passed over, and a
 * cycle is broken at the workflow first reached again.
 */
package io.ralraro.arazzo.internal.assertion

import io.ralraro.arazzo.internal.model.ArazzoWorkflow

internal class WorkflowGraph(private val workflows: List<ArazzoWorkflow>) {
    private val byId = workflows.associateBy { it.workflowId }

    // The workflows the tests run, in dependency order.
    fun contracts(): List<ArazzoWorkflow> = orderedWorkflows()

    fun orderedWorkflows(): List<ArazzoWorkflow> {
        val visited = mutableSetOf<String>()
        val ordered = mutableListOf<ArazzoWorkflow>()

        fun visit(workflow: ArazzoWorkflow) {
            if (!visited.add(workflow.workflowId)) return
            workflow.dependsOn.mapNotNull { byId[it] }.forEach(::visit)
            ordered.add(workflow)
        }

        workflows.forEach(::visit)
        return ordered
    }
}
