/*
 * Turns each workflow into step specs: extrapolateWorkflows walks every step, and buildStepSpecs
 * emits one StepSpec per onSuccess and onFailure action, each carrying the set of step ids
 * reachable from that step. Reachability is a depth-first walk over goto and retry actions. The
 * walk is seeded with the ids of earlier steps, so it never re-enters them and they stay in the
 * result.
 */
package io.ralraro.arazzo.internal.request

import com.apiflows.model.FailureAction
import com.apiflows.model.OpenAPIWorkflow
import com.apiflows.model.Step
import com.apiflows.model.SuccessAction
import com.apiflows.model.Workflow

/** Expands every workflow into a list of [StepSpec]s – one spec per success/failure action of each step. */
class WorkflowExtrapolator(private val openApiWorkflow: OpenAPIWorkflow) {

    /** Returns `workflowId -> steps` for all workflows in [openApiWorkflow]. */
    fun extrapolateWorkflows(): Map<String, List<StepSpec>> {
        // If two workflows share a workflowId, only the last one is kept. A step with no actions
        // contributes no specs.
        return openApiWorkflow.workflows.associate { workflow ->
            workflow.workflowId to workflow.steps.flatMap { step -> buildStepSpecs(step, workflow) }
        }
    }

    private fun buildStepSpecs(step: Step, workflow: Workflow): List<StepSpec> {
        // Every spec of one step shares this set. For example, with steps a, b and c where b has a
        // goto to c, the set for b is {a, b, c}.
        val reachable = collectReachable(step, workflow, precedingStepIds(step, workflow))
        val inputs = requiredInputs(workflow, reachable)
        return (step.onSuccess ?: emptyList()).map { StepSpec(step.stepId, it.name, reachable, inputs) } +
                (step.onFailure ?: emptyList()).map { StepSpec(step.stepId, it.name, reachable, inputs) }
    }

    /** [visited] plus [step] and every step id transitively reachable from it via `goto`/`retry` edges. */
    private fun collectReachable(step: Step, workflow: Workflow, visited: Set<String>): Set<String> {
        // An id that is already in the set ends the walk, which stops goto/retry cycles.
        if (step.stepId in visited) return visited

        // Each target is explored with the accumulated set, so ids found on one branch are not
        // walked again on another.
        return (step.onSuccess.orEmpty().map(::StepEdge) +
                step.onFailure.orEmpty().map(::StepEdge))
            .filter { it.type == "goto" || it.type == "retry" }
            .mapNotNull { edge ->
                // Targets that cannot be resolved are skipped
                edge.stepId?.let { stepId ->
                    runCatching { findStep(workflow, edge.workflowId, stepId) }.getOrNull()
                }
            }
            .fold(visited + step.stepId) { acc, next ->
                // A target's own edges are resolved in the workflow that holds it.
                collectReachable(next, openApiWorkflow.workflows.find { next in it.steps } ?: workflow, acc)
            }
    }

    /** Looks the step up in the workflow named [workflowId], falling back to [workflow]. */
    private fun findStep(workflow: Workflow, workflowId: String?, stepId: String): Step {
        // A null or unknown workflowId resolves to the current workflow.
        val targetWorkflow = openApiWorkflow.workflows.find { it.workflowId == workflowId } ?: workflow
        return targetWorkflow.findStepById(stepId)
    }

    private fun Workflow.findStepById(stepId: String): Step {
        // The thrown exception is caught by runCatching in collectReachable, which drops that
        // edge.
        return this.steps.find { it.stepId == stepId }
            ?: throw IllegalArgumentException("Step with id $stepId not found in workflow ${this.workflowId}")
    }


    /**
     * Names of the workflow inputs that the [stepIds] steps refer to as "$inputs.<name>" in their
     * parameters and request bodies, each also in its optional "<name>?" form.
     */
    private fun requiredInputs(workflow: Workflow, stepIds: Set<String>): Set<String> =
        workflow.steps.filter { it.stepId in stepIds }
            .flatMap { step -> step.parameters.orEmpty().map { it.value } + step.requestBody?.payload }
            .flatMap { source -> INPUT_REFERENCE.findAll(source.toString()).map { it.groupValues[1] }.toList() }
            .flatMap { listOf(it, "$it?") }
            .toSet()

    /** Ids of every step that appears before [step] within [workflow]. */
    private fun precedingStepIds(step: Step, workflow: Workflow): Set<String> =
        workflow.steps.take(workflow.steps.indexOfFirst { it.stepId == step.stepId })
            .map { it.stepId }
            .toSet()

    /**
     * Lets success and failure actions be filtered and resolved as one list.
     */
    private data class StepEdge(
        val type: String,
        val workflowId: String?,
        val stepId: String?
    ) {
        constructor(action: SuccessAction) : this(action.type, action.workflowId, action.stepId)
        constructor(action: FailureAction) : this(action.type, action.workflowId, action.stepId)
    }

    private companion object {
        val INPUT_REFERENCE = Regex("\\\$inputs\\.([^.\\[\\s,}\\]]+)")
    }
}
