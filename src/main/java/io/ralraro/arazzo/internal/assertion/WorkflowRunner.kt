/*
 * Runs a list of Arazzo workflows step by step, either in one loop through execute or lazily as
 * JUnit dynamic tests through generateTests. Both paths seed pendingNodes with the first step of
 * the first workflow, run a node, turn its result into a FlowAction with outcomeOf, and let
 * applyOutcome queue what comes next. Steps passed over by an end or a goto go to deferredNodes
 * and later become aborted tests. Extra assertion tests go to pendingTests. The queues and the
 * context persist across calls, and neither entry point clears them.
 */
package io.ralraro.arazzo.internal.assertion

import io.ralraro.arazzo.internal.model.ArazzoStep
import io.ralraro.arazzo.internal.model.ArazzoWorkflow
import io.ralraro.arazzo.internal.model.checkLicense
import io.ralraro.core.Result
import io.ralraro.core.log.consoleDebug
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.ContractException
import io.ralraro.test.ResultAssert
import io.ralraro.test.TestExecutor
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.DynamicTest.dynamicTest
import org.opentest4j.TestAbortedException

internal class WorkflowRunner(
    private val workflows: List<ArazzoWorkflow>,
    private val sleeper: Sleeper = SleeperHolder.sleeper,
    private val context: ExecutionContext = ExecutionContext.create(emptyMap()),
    private val settings: InputContext,
) {
    /**
     * One scheduled step. retryCount only feeds the display name; isPartOfRetry marks nodes
     * enqueued as a retry target, which advanceOnSuccess and endWorkflow treat
     * specially.
     */
    private data class ExecutionNode(
        val workflow: ArazzoWorkflow,
        val step: ArazzoStep,
        val retryCount: Int = 0,
        val isPartOfRetry: Boolean = false,
    ) {
        /**
         * Skipped-step reports use the default of true; the license failure passes false.
         */
        fun failedResult(message: String, isPartOfRetry: Boolean = true): ExecutionResult {
            return ExecutionResult(workflow, step, Result.Failure(message, isPartOfRetry = isPartOfRetry))
        }
    }

    /**
     * associateBy keeps the last workflow when two share a workflowId.
     */
    private val workflowsByName = workflows.associateBy { it.workflowId }
    private val pendingNodes = ArrayDeque<ExecutionNode>()
    /**
     * Filled by endWorkflow and applyRouteTarget; only generateTests drains it, as
     * aborted tests.
     */
    private val deferredNodes = ArrayDeque<ExecutionNode>()
    /**
     * Assertion tests built after a step runs, handed out before anything else.
     */
    private val pendingTests = ArrayDeque<DynamicTest>()

    fun execute(testExecutor: TestExecutor): List<ExecutionResult> {
        // first() throws NoSuchElementException on an empty list, before any step runs.
        val firstWorkflow = workflows.first()
        val firstStep = firstWorkflow.steps.firstOrNull() ?: throw noStepsError(firstWorkflow)

        pendingNodes.add(ExecutionNode(firstWorkflow, firstStep))

        val results = mutableListOf<ExecutionResult>()
        // Runs until pendingNodes is empty; deferredNodes and pendingTests are never drained on
        // this path.
        while (pendingNodes.isNotEmpty()) {
            // executeNext yields null only for an empty queue, which the loop condition already
            // excludes.
            val result = executeNext(testExecutor) ?: continue
            results.add(result)
        }

        return results
    }

    private fun executeNext(testExecutor: TestExecutor): ExecutionResult? {
        val node = pendingNodes.removeFirstOrNull() ?: return null
        val result = runNode(node, testExecutor)
        applyOutcome(node, outcomeOf(result))
        return result
    }

    fun generateTests(onResult: (ExecutionResult, String) -> Unit): Sequence<DynamicTest> {
        val firstWorkflow = workflows.first()
        val firstStep = firstWorkflow.steps.firstOrNull() ?: throw noStepsError(firstWorkflow)

        pendingNodes.add(ExecutionNode(firstWorkflow, firstStep))
        // Ends when nextDynamicTest returns null, meaning all three queues are empty. Each test's
        // body must run before the next pull, since the body is what fills the queues.
        return generateSequence { nextDynamicTest(onResult) }
    }

    private fun nextDynamicTest(
        onResult: (ExecutionResult, String) -> Unit,
        testExecutor: TestExecutor? = null,
    ): DynamicTest? {
        // Priority: queued assertion tests, then skipped steps, then the next real step.
        // testExecutor is left null here, so runNode runs steps without an executor.
        pendingTests.removeFirstOrNull()?.let { return it }
        deferredNodes.removeFirstOrNull()?.let { return toDynamicTest(it, onResult) }

        val node = pendingNodes.removeFirstOrNull() ?: return null
        val name = displayName(node)
        return dynamicTest(name) { runStepTest(onResult, node, name, testExecutor) }
    }

    private fun queueResultTest(
        execution: ExecutionResult,
        onResult: (ExecutionResult, String) -> Unit,
    ) {
        // Only a configured assertion whose workflowId and stepId match this execution produces a
        // test.
        val assertion = settings.assertion ?: return

        if (execution.workflow.workflowId != assertion.workflowId) return
        if (execution.step.stepId != assertion.stepId) return

        // Without an actionId the step's own result is evaluated. Otherwise the instruction of
        // the first action result with that name is evaluated.
        val result = if (assertion.actionId == null) {
            val expectation = assertion.expectation ?: return
            expectation.evaluate(execution.result, assertion.failureMessage)
        } else {
            val actionResult = execution.actionResults.firstOrNull { it.action.name == assertion.actionId } ?: return
            val expectation = assertion.expectation ?: return
            expectation.evaluate(actionResult.instruction, assertion.failureMessage)
        }

        val assertionName = assertion.describe(settings.contextName)
        val test = dynamicTest(assertionName) { runResultTest(onResult, execution, result, assertionName) }
        pendingTests.add(test)
    }

    private fun toDynamicTest(
        node: ExecutionNode,
        onResult: (ExecutionResult, String) -> Unit,
    ): DynamicTest {
        return dynamicTest(displayName(node)) { runSkippedTest(node, onResult) }
    }

    private fun displayName(node: ExecutionNode): String {
        val base = "${settings.contextName} - ${node.workflow.workflowId} - ${node.step.stepId}"
        // For example "ctx - wf1 - step2 [Retry 2]"; first attempts carry no suffix.
        return if (node.retryCount > 0) "$base [Retry ${node.retryCount}]" else base
    }

    private fun runNode(
        node: ExecutionNode,
        testExecutor: TestExecutor?,
    ): ExecutionResult {
        consoleDebug("Executing step ${node.step.stepId}, workflow ${node.workflow.workflowId}")
        // Workflow inputs are validated against the shared context before every step, not once per
        // workflow.
        node.workflow.validateInputs(context)
        return if (testExecutor != null) node.step.execute(node.workflow, context, testExecutor)
            else node.step.execute(node.workflow, context)
    }

    private fun runStepTest(
        onResult: (ExecutionResult, String) -> Unit,
        node: ExecutionNode,
        name: String,
        testExecutor: TestExecutor?,
    ) {
        // On a failed license check the failure is reported and the flow advanced as if the step
        // succeeded, so later tests still get scheduled. Then this test fails.
        if (!checkLicense()) {
            onResult(node.failedResult("License limit exceeded", isPartOfRetry = false), name)
            applyOutcome(node, FlowAction.Continue)
            throw AssertionError("License limit exceeded")
        }

        val result = runNode(node, testExecutor)
        onResult(result, name)
        queueResultTest(result, onResult)
        val outcome = outcomeOf(result)
        applyOutcome(node, outcome)

        // A retry aborts the test instead of failing it; handleRetry has already queued the next
        // attempt.
        if (outcome is FlowAction.Retry) {
            throw TestAbortedException("Step ${node.step.stepId} will be retried")
        }

        ResultAssert.assertThat(result.result).isSuccess()
    }

    private fun runResultTest(
        onResult: (ExecutionResult, String) -> Unit,
        execution: ExecutionResult,
        result: Result,
        assertionName: String,
    ) {
        // The assertion outcome is reported as a copy of the step's execution marked skipped.
        onResult(execution.copy(result = result, isForInputAssert = true), assertionName)
        ResultAssert.assertThat(result).isSuccess()
    }

    private fun runSkippedTest(
        node: ExecutionNode,
        onResult: (ExecutionResult, String) -> Unit,
    ) {
        val message = "Step ${node.step.stepId} has been skipped"
        onResult(node.failedResult(message), displayName(node))
        // Aborting marks the test as skipped rather than failed in JUnit.
        throw TestAbortedException(message)
    }

    /**
     * applyOutcome is the only place a FlowAction changes the queues.
     */
    private fun applyOutcome(node: ExecutionNode, outcome: FlowAction) {
        when (outcome) {
            is FlowAction.Continue -> advanceOnSuccess(node)
            is FlowAction.End -> endWorkflow(node)
            is FlowAction.Goto -> applyRouteTarget(node, outcome.target)
            is FlowAction.Retry -> handleRetry(node, outcome)
        }
    }

    private fun advanceOnSuccess(node: ExecutionNode) {
        // After a retry-target node succeeds, the retried step queued in the same workflow already
        // sits at the head, so the flow is not advanced here.
        val shouldContinueRetry = pendingNodes.isNotEmpty() &&
            node.isPartOfRetry &&
            pendingNodes.first().workflow == node.workflow
        if (shouldContinueRetry) return

        nextItem(node.workflow.steps, node.step)?.let {
            pendingNodes.addFirst(ExecutionNode(node.workflow, it))
            return
        }

        // On the last step of a workflow its outputs are stored and the next workflow's first step
        // is queued. After the last workflow, outputs are only stored.
        nextItem(workflows, node.workflow)?.let {
            node.workflow.storeOutputs(context)
            val firstStep = it.steps.firstOrNull() ?: throw noStepsError(it)
            pendingNodes.addFirst(ExecutionNode(it, firstStep))
            return
        }

        node.workflow.storeOutputs(context)
    }

    /**
     * Every remaining step of the workflow becomes a skipped test. Later workflows are never
     * queued, so the run stops after this.
     */
    private fun endWorkflow(node: ExecutionNode) {
        var next = nextItem(node.workflow.steps, node.step)
        while (next != null) {
            deferredNodes.add(ExecutionNode(node.workflow, next))
            next = nextItem(node.workflow.steps, next)
        }

        // Pending retry-target nodes of this workflow are dropped so they don't run after the end.
        pendingNodes.removeIf { isRetryOfSameWorkflow(node, it) }
        node.workflow.storeOutputs(context)
    }

    /**
     * Steps (or whole workflows) strictly between the current one and the target are deferred as
     * skipped; backward jumps defer nothing. Then the target itself is queued.
     */
    private fun applyRouteTarget(node: ExecutionNode, target: ResolutionError) {
        when (target) {
            is ResolutionError.StepNotFound -> {
                forEachBetween(node.workflow.steps, node.step, { it.matchesStepError(target) }) { step ->
                    deferStep(node, step)
                }
            }

            is ResolutionError.WorkflowNotFound -> {
                forEachBetween(workflows, node.workflow, { it.matchesWorkflowError(target) }) { workflow ->
                    deferSteps(workflow)
                }
            }
        }

        enqueueTarget(target, node.workflow, partOfRetry = false)
    }

    private fun handleRetry(node: ExecutionNode, retry: FlowAction.Retry) {
        // A retry limit of zero logs, stores outputs and stops without queuing anything.
        if (retry.retryLimit == 0) consoleLog("Retry limit exceeded for ${node.workflow.workflowId} - ${node.step.stepId}")
        if (retry.retryLimit == 0) node.workflow.storeOutputs(context)
        if (retry.retryLimit == 0) return

        // The optional target is queued before the retried step, so it runs first. The step goes
        // to the back with a decremented retry and a higher retryCount.
        retry.target?.let { enqueueTarget(it, node.workflow, partOfRetry = true) }
        pendingNodes.addLast(
            ExecutionNode(
                workflow = node.workflow,
                step = node.step.withDecrementedRetry(retry.action),
                retryCount = node.retryCount + 1,
            )
        )

        // The sleep blocks the current loop or test body; a negative limit still queues the retry
        // but skips the wait.
        if (retry.retryLimit > 0) {
            consoleLog("Waiting ${retry.retryAfter}ms before retrying step ${node.step.stepId}")
            sleeper.sleep(retry.retryAfter)
        }
    }

    private fun enqueueTarget(
        target: ResolutionError,
        workflow: ArazzoWorkflow,
        partOfRetry: Boolean,
    ) {
        // A StepNotFound target is looked up only within the given workflow; a WorkflowNotFound
        // target starts at that workflow's first step. Unknown IDs throw ContractException.
        val node = when (target) {
            is ResolutionError.StepNotFound -> {
                val step = workflow.steps.firstOrNull { it.stepId == target.stepId }
                    ?: throw target.toContractException()
                ExecutionNode(workflow = workflow, step = step, isPartOfRetry = partOfRetry)
            }

            is ResolutionError.WorkflowNotFound -> {
                val targetWorkflow = workflowsByName[target.workflowId]
                    ?: throw target.toContractException()
                val step = targetWorkflow.steps.firstOrNull() ?: throw noStepsError(targetWorkflow)
                ExecutionNode(workflow = targetWorkflow, step = step, isPartOfRetry = partOfRetry)
            }
        }
        pendingNodes.add(node)
    }

    /**
     * The first non-null instruction among the action results wins. Otherwise success continues
     * and failure ends the flow.
     */
    private fun outcomeOf(result: ExecutionResult): FlowAction =
        when (result.result) {
            is Result.Success -> result.actionResults.firstNotNullOfOrNull { it.instruction } ?: FlowAction.Continue
            is Result.Failure -> result.actionResults.firstNotNullOfOrNull { it.instruction } ?: FlowAction.End
        }

    private fun noStepsError(workflow: ArazzoWorkflow): ContractException =
        ContractException(breadCrumb = workflow.workflowId, errorMessage = "Workflow ${workflow.workflowId} has no steps")

    private fun isRetryOfSameWorkflow(current: ExecutionNode, candidate: ExecutionNode): Boolean =
        candidate.workflow == current.workflow && candidate.isPartOfRetry

    private fun ArazzoStep.matchesStepError(error: ResolutionError): Boolean =
        stepId == (error as? ResolutionError.StepNotFound)?.stepId

    private fun ArazzoWorkflow.matchesWorkflowError(error: ResolutionError): Boolean =
        workflowId == (error as? ResolutionError.WorkflowNotFound)?.workflowId

    private fun deferStep(node: ExecutionNode, step: ArazzoStep) {
        deferredNodes.add(ExecutionNode(node.workflow, step))
    }

    private fun deferSteps(workflow: ArazzoWorkflow) {
        workflow.steps.forEach { deferredNodes.add(ExecutionNode(workflow, it)) }
    }

    /**
     * indexOf matches by equality and uses the first occurrence. For [a,b,c], b gives c, while c
     * or an absent item gives null.
     */
    private fun <T> nextItem(list: List<T>, item: T): T? {
        val index = list.indexOf(item)
        return if (index in list.indices && index < list.lastIndex) list[index + 1] else null
    }

    /**
     * For [a,b,c,d] with item a and a predicate matching d, the action runs on b and c. It does
     * nothing if either is missing or the match is not after the item.
     */
    private fun <T> forEachBetween(list: List<T>, item: T, predicate: (T) -> Boolean, action: (T) -> Unit) {
        val startIndex = list.indexOf(item)
        val endIndex = list.indexOfFirst(predicate)
        if (startIndex < 0 || endIndex < 0 || startIndex >= endIndex) return

        list.subList(startIndex + 1, endIndex).forEach(action)
    }
}
