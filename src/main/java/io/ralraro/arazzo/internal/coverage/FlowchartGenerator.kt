/*
 * Builds Mermaid flowchart text that draws every Arazzo workflow, step and action as nodes and
 * edges, and marks which paths the recorded test results actually took. generate calls
 * renderDocument, which walks the ordered workflows, then their steps, then each step's onSuccess
 * and onFailure actions, each level passing down its successor for fall-through edges. Every edge
 * goes through renderResultEdge or renderActionEdge, which append exactly one entry to linkStyles.
 * This keeps that list's positions equal to Mermaid's link indexes. Edges that were taken are
 * drawn solid, untaken ones dotted, and taken edges whose recorded outcome fails the attached
 * assertion expectation are stroked red.
 */
package io.ralraro.arazzo.internal.coverage

import io.ralraro.arazzo.internal.assertion.Expectation
import io.ralraro.arazzo.internal.assertion.FlowAction
import io.ralraro.arazzo.internal.assertion.WorkflowGraph
import io.ralraro.arazzo.internal.model.Action
import io.ralraro.arazzo.internal.model.ActionType
import io.ralraro.arazzo.internal.model.ActionType.END
import io.ralraro.arazzo.internal.model.ActionType.GOTO
import io.ralraro.arazzo.internal.model.ActionType.RETRY
import io.ralraro.arazzo.internal.model.ArazzoFailureAction
import io.ralraro.arazzo.internal.model.ArazzoStep
import io.ralraro.arazzo.internal.model.ArazzoSuccessAction
import io.ralraro.arazzo.internal.model.ArazzoWorkflow
import io.ralraro.arazzo.internal.model.ArazzoWorkflows
import io.ralraro.core.TestResult

/**
 * Holds per-render state in linkStyles, so link indexes are only correct for the links emitted by
 * a single generate pass over this instance.
 */
internal class FlowchartGenerator(
    private val document: ArazzoWorkflows,
    private val results: List<ArazzoTestResultRecord>
) {
    // One entry per emitted link, in emission order; the position is the Mermaid link index
    private val linkStyles: MutableList<OutputStyle> = mutableListOf()

    /**
     * The direction goes straight after "flowchart", so the default TD lays the chart out
     * top-down.
     */
    fun generate(direction: String = "TD"): String {
        return buildString {
            appendLine("flowchart $direction")
            appendLine("Start((Start))".prependIndent())
            appendLine("End((End))".prependIndent())

            // Must run before the linkStyle block below, because rendering is what fills
            // linkStyles.
            appendLine(renderDocument(document).prependIndent())
            appendLine("linkStyle default stroke:#571c87,stroke-width:2px;".prependIndent())
            appendLine(
                linkStyles
                    .withIndex()
                    .filter { (_, style) -> style.styles.isNotEmpty() }
                    .joinToString("\n") { (index, style) ->
                        "linkStyle $index ${style.styles.joinToString(",", postfix = ";")}"
                    }
                    .prependIndent()
            )
        }
    }

    private fun renderDocument(document: ArazzoWorkflows): String {
        // first() below throws if the document has no workflows.
        val workflows = WorkflowGraph(document.workflows).orderedWorkflows()
        return buildString {
            // This link gets no style, but it still needs a list entry to keep later indexes
            // aligned.
            appendLine("Start ==> ${workflowNodeId(workflows.first())}")
            linkStyles += OutputStyle.NoStyle

            // Each workflow gets its successor so that steps without actions can fall through to
            // it; the last one gets null and falls through to End.
            workflows.mapPairs { current, next ->
                appendLine(renderWorkflow(current, next))
            }

        }
    }

    private fun renderWorkflow(workflow: ArazzoWorkflow, next: ArazzoWorkflow?): String {
        return buildString {
            // Declares the workflow node on its own, labelled with its id.
            appendLine(workflowNodeId(workflow))
            // Throws if the workflow has no steps.
            appendLine("${workflowNodeId(workflow)} ==> ${stepNodeId(workflow.steps.first(), workflow)}")
            linkStyles += OutputStyle.NoStyle
            workflow.steps.mapPairs { step, nextStep ->
                appendLine(renderStep(step, workflow, next, nextStep))
            }
        }
    }

    private fun renderStep(step: ArazzoStep, workflow: ArazzoWorkflow, next: ArazzoWorkflow?, nextStep: ArazzoStep?): String {
        return buildString {
            // A hexagon labelled with the step id and its success criteria, each in parentheses
            // and joined by &&. For example, step s1 with criteria a and b gives "s1 (a) && (b)".
            appendLine("${stepNodeId(step, workflow)}{{\"${step.stepId} ${step.successCriteria.joinToString(" && ") { criteria -> "(${criteria.condition})" }}\"}}")

            if (step.onSuccess.isNotEmpty()) {
                // Only the first action is linked from the step; later actions are reached through
                // the chaining edge that renderAction emits for the action before them.
                appendLine(renderResultEdge(step, workflow, "onSuccess", actionNodeId(step.onSuccess.first(), workflow, step), TestResult.Success))
                step.onSuccess.mapPairs { action, nextAction ->
                    appendLine(renderAction(action, workflow, next, step, nextStep, nextAction))
                }
            } else {
                // Fall-through order is the next step in this workflow, then the next workflow's
                // node, then End.
                val target = nextStep?.let { stepNodeId(it, workflow) }
                    ?: next?.let { workflowNodeId(it) }
                    ?: "End"
                appendLine(renderResultEdge(step, workflow, "onSuccess", target, TestResult.Success))
            }

            if (step.onFailure.isNotEmpty()) {
                appendLine(renderResultEdge(step, workflow, "onFailure", actionNodeId(step.onFailure.first(), workflow, step), TestResult.Failed))
                step.onFailure.mapPairs { action, nextAction ->
                    appendLine(renderAction(action, workflow, next, step, nextStep, nextAction))
                }
            } else {
                // Without failure actions, a failure always ends the flow.
                appendLine(renderResultEdge(step, workflow, "onFailure", "End", TestResult.Failed))
            }
        }
    }

    private fun renderAction(
        action: Action,
        workflow: ArazzoWorkflow,
        next: ArazzoWorkflow?,
        step: ArazzoStep,
        nextStep: ArazzoStep?,
        nextAction: Action?
    ):String {
        return buildString {
            // A diamond decision node; for a retry action with limit 3 the label reads "name &&
            // retries < 3".
            appendLine("${actionNodeId(action, workflow, step)}{${when(action) {
                is ArazzoSuccessAction -> action.name
                is ArazzoFailureAction -> action.run { "$name ${if (type == RETRY) "&& retries < $retryLimit" else ""}" }
            }}}")

            when(action.type) {
                GOTO -> {
                    // A workflowId can be used directly as a target because workflowNodeId is the
                    // bare workflow id. A stepId is looked up across all workflows, and End is
                    // used when neither is set.
                    appendLine(renderActionEdge(action, workflow, step, "True", action.workflowId
                            ?: action.stepId?.let { stepNodeIdByStepId(it) } ?: "End", GOTO))
                }
                END -> {
                    // An END action leads to the next workflow's node, not the End node, unless
                    // this is the last workflow.
                    appendLine(renderActionEdge(action, workflow, step, "True", next?.let { workflowNodeId(it) } ?: "End", END))
                }
                RETRY -> {
                    (action as ArazzoFailureAction).run {
                        (workflowId ?: stepId?.let { stepNodeIdByStepId(it) })?.let {
                            appendLine(
                                renderActionEdge(
                                    action, workflow, step, "True", it, RETRY
                                )
                            )
                        }
                    }
                    appendLine(renderActionEdge(
                        action, workflow, step, "Retry", stepNodeId(step, workflow), RETRY
                    ))
                }
            }

            // Failure actions chain to the next failure action, or End, with an untyped edge, so
            // isChecked relies on the recorded isChecked flag.
            if (action is ArazzoFailureAction) {
                appendLine(renderActionEdge(action, workflow, step, "True",  nextAction?.let { actionNodeId(it, workflow, step) } ?: "End"))
            } else {
                // Success actions take the same fall-through as a step without actions, but start
                // with the next action.
                val target = nextAction?.let { actionNodeId(it, workflow, step) }
                    ?: nextStep?.let { stepNodeId(it, workflow) }
                    ?: next?.let { workflowNodeId(it) }
                    ?: "End"
                appendLine(renderActionEdge(action, workflow, step, "False", target))
            }
        }
    }

    private fun renderResultEdge(
        step: ArazzoStep,
        workflow: ArazzoWorkflow,
        label: String,
        target: String,
        result: TestResult
    ): String {
        // The latest matching record wins, and records made for input assertions are ignored.
        val record = results.lastOrNull {
            it.workflow == workflow.workflowId && it.step == step.stepId && !it.isForInputAssert
        }
        // The assertion applies only when it targets this exact step and no action; otherwise PASS
        // is used.
        val expectation = record?.inputContext?.assertion
            ?.run { takeIf { workflowId == workflow.workflowId && stepId == step.stepId && actionId == null }?.expectation }
            ?: Expectation.PASS

        // A red stroke needs both conditions: this edge is the one the recorded result took, and
        // the expectation fails on that result.
        linkStyles += if (record?.testResult == result &&
            !expectation.evaluate(record.result, null).isSuccess()) OutputStyle.Style(setOf("stroke:red")) else OutputStyle.NoStyle

        // If a step's record says Failed, its onFailure edge is drawn solid with "==>" and its
        // onSuccess edge dotted.
        return "${stepNodeId(step, workflow)} ${if (record?.testResult == result) "== $label ==>" else "-. $label .->"} $target"
    }

    private fun renderActionEdge(action: Action, workflow: ArazzoWorkflow, step: ArazzoStep, label: String, target: String, type: ActionType? = null): String {
        val record = results.lastOrNull {
            it.workflow == workflow.workflowId && it.step == step.stepId && !it.isForInputAssert
        }
        // The action result is matched by action name, taking the last match.
        val actionResult = record?.actionResults?.lastOrNull { it.action.name == action.name }
        val instruction = actionResult?.instruction

        // Untyped chaining edges count as taken only when no instruction was recorded. Typed edges
        // count only when the recorded instruction is of that type. Any other mix is not taken.
        val isChecked = when {
            instruction == null && type == null -> actionResult?.isChecked == true
            instruction != null && type != null -> instruction.matches(type)
            else -> false
        }

        // Stays null unless the assertion targets this action, and a null expectation never marks
        // the edge red.
        val expectation = record?.inputContext?.assertion
            ?.run { takeIf { workflowId == workflow.workflowId && stepId == step.stepId && actionId == action.name}?.expectation }

        linkStyles += if (isChecked && expectation != null && !expectation.evaluate(instruction, null).isSuccess()) OutputStyle.Style(setOf("stroke:red")) else OutputStyle.NoStyle

        return "${actionNodeId(action, workflow, step)} ${if (isChecked) "== $label ==> " else "-. $label .->"} $target"
    }

    /**
     * Continue matches no type, so it never marks a GOTO, END or RETRY edge as taken.
     */
    private fun FlowAction.matches(type: ActionType): Boolean = when (this) {
        is FlowAction.Continue -> false
        is FlowAction.Goto -> type == GOTO
        is FlowAction.End -> type == END
        is FlowAction.Retry -> type == RETRY
    }

    private fun workflowNodeId(workflow: ArazzoWorkflow): String = workflow.workflowId

    /**
     * Workflow w1 and step s1 give "w1_s1"; an action named a on that step becomes "w1_s1_a".
     */
    private fun stepNodeId(step: ArazzoStep, workflow: ArazzoWorkflow): String = "${workflow.workflowId}_${step.stepId}"

    private fun actionNodeId(action: Action, workflow: ArazzoWorkflow, step: ArazzoStep): String = "${workflow.workflowId}_${step.stepId}_${action.name}"

    private fun findWorkflowOfStep(stepId: String): ArazzoWorkflow {
        // Throws NoSuchElementException when no workflow has the step; if several do, the first in
        // document order is used.
        return document.workflows.first { workflow -> workflow.steps.any { step -> step.stepId == stepId } }
    }

    private fun stepNodeIdByStepId(stepId: String): String {
        return findWorkflowOfStep(stepId).let { stepNodeId(it.steps.first { step -> step.stepId == stepId }, it) }
    }

    // Calls block with each element and its successor; the last element is paired with null
    private fun <T, U: Any> List<U>.mapPairs(
        block: (U, U?) -> T
    ): List<T> = (this zip (drop(1) + listOf(null))).map { (current, next) ->
        block(current, next)
    }
}
