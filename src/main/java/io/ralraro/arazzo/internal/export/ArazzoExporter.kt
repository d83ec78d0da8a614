/*
 * Turns a loaded Arazzo spec into a flat graph of nodes and edges and serializes it. The
 * constructor loads the spec, its workflows and the input JSON right away. exportFlow
 * then adds Start and End circle nodes, a Start edge, and, for each workflow in the order
 * WorkflowGraph gives, a workflow node with its step nodes. Edges point at nodes by string ids
 * built from workflow id, step id and action name, so every id helper must build the same id the
 * node was given. The companion object writes in-memory content to temporary files, runs the
 * exporter on them and deletes the files again.
 */
package io.ralraro.arazzo.internal.export

import io.ralraro.arazzo.internal.assertion.WorkflowGraph
import io.ralraro.arazzo.internal.dto.ArazzoDefinition
import io.ralraro.arazzo.internal.dto.ArazzoDefinitionBuilder
import io.ralraro.arazzo.internal.dto.CircleData
import io.ralraro.arazzo.internal.dto.CircleNode
import io.ralraro.arazzo.internal.dto.ComponentData
import io.ralraro.arazzo.internal.dto.CriteriaData
import io.ralraro.arazzo.internal.dto.CriteriaType
import io.ralraro.arazzo.internal.dto.DecisionData
import io.ralraro.arazzo.internal.dto.DecisionDataType
import io.ralraro.arazzo.internal.dto.DecisionNode
import io.ralraro.arazzo.internal.dto.DecisionSlot
import io.ralraro.arazzo.internal.dto.Edge
import io.ralraro.arazzo.internal.dto.Handle
import io.ralraro.arazzo.internal.dto.HandlePosition
import io.ralraro.arazzo.internal.dto.HandleType
import io.ralraro.arazzo.internal.dto.InfoData
import io.ralraro.arazzo.internal.dto.ParameterIn
import io.ralraro.arazzo.internal.dto.Position
import io.ralraro.arazzo.internal.dto.SourceDescription
import io.ralraro.arazzo.internal.dto.StepData
import io.ralraro.arazzo.internal.dto.StepDataParameter
import io.ralraro.arazzo.internal.dto.StepDataRequestBody
import io.ralraro.arazzo.internal.dto.StepNode
import io.ralraro.arazzo.internal.dto.WorkflowData
import io.ralraro.arazzo.internal.dto.WorkflowNode
import io.ralraro.arazzo.internal.dto.buildArazzoDefinition
import io.ralraro.arazzo.internal.model.Action
import io.ralraro.arazzo.internal.model.ActionType
import io.ralraro.arazzo.internal.model.ArazzoFailureAction
import io.ralraro.arazzo.internal.model.ArazzoSpec
import io.ralraro.arazzo.internal.model.ArazzoStep
import io.ralraro.arazzo.internal.model.ArazzoSuccessAction
import io.ralraro.arazzo.internal.model.ArazzoWorkflow
import io.ralraro.arazzo.internal.model.ArazzoWorkflows
import io.ralraro.arazzo.internal.model.Criteria
import io.ralraro.arazzo.internal.model.Parameter
import io.ralraro.arazzo.internal.model.toPlainValue
import io.ralraro.core.Feature
import io.ralraro.core.NoBodyValue
import io.ralraro.core.pattern.readValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.Value
import java.io.File

/**
 * Both files are read during construction, so they must exist when the object is built;
 * serializing later only needs the spec file's path. When omitCanonicalPath is true, the Start
 * node carries no arazzoSpec path.
 */
class ArazzoExporter(contractFile: File, inputFile: File, private val omitCanonicalPath: Boolean = false) {
    private val document: ArazzoSpec = ArazzoSpec.loadValidated(contractFile, inputFile)
    private val workflows: ArazzoWorkflows = document.toWorkflows()
    /**
     * The source file must hold a JSON object at top level; any other value throws
     * ClassCastException here, naming both the expected and the actual class.
     */
    private val sourceJson: JSONObjectValue = readValue(inputFile).let {
        it as? JSONObjectValue ?: throw ClassCastException("Expected ${JSONObjectValue::class.simpleName} but got ${it::class.simpleName}")
    }

    /**
     * Info nodes (Start and End) are added before the workflow graph, so both exist in the output
     * before any edge that points at them.
     */
    fun exportFlow(): String {
        return buildArazzoDefinition { addRootNodes() }.serialize()
    }

    /**
     * The local list shadows the workflows field and holds WorkflowGraph's ordering; that order
     * decides which workflow the Start edge reaches and which workflow follows which.
     */
    private fun buildWorkflowsDefinition(): ArazzoDefinition {
        val graph = WorkflowGraph(workflows.workflows)
        val workflows = graph.orderedWorkflows()
        val firstWorkflow = workflows.firstOrNull()
        // If there are no workflows, or the first one has no steps, Start links straight to the
        // End node.
        val startEdgeTarget =  firstWorkflow?.let(::firstStepId) ?: "End"
        return buildArazzoDefinition { addStartEdges(startEdgeTarget, workflows) }
    }

    /**
     * The first step of the next workflow is passed on as the exit target of every step chain in
     * the current workflow; for the last workflow that target is End.
     */
    private fun buildWorkflowEdge(current: ArazzoWorkflow, next: ArazzoWorkflow?): ArazzoDefinition {
        val edgeTargetId = next?.let(::firstStepId) ?: "End"
        return buildArazzoDefinition { addWorkflowNodes(current, edgeTargetId) }
    }

    /**
     * Works out where each branch of one step leads. The exit id is either the first step of the
     * next workflow or End.
     */
    private fun buildStepNodes(step: ArazzoStep, workflow: ArazzoWorkflow, next: ArazzoStep?, lastInWorkflowNodeId: String): ArazzoDefinition {
        // Priority: the step's first onSuccess decision, else the next step, else the workflow
        // exit. For example, step pay in workflow checkout with an onSuccess action named done
        // leads to checkout-pay-done.
        val onSuccessTarget = firstOnSuccessId(step, workflow) ?: next?.let{ stepNodeId(next, workflow) } ?: lastInWorkflowNodeId
        // Unlike the success branch, failure never falls through to the next step: without
        // onFailure actions it goes to the workflow exit.
        val onFailureTarget = firstOnFailureId(step, workflow) ?: lastInWorkflowNodeId
        // Ignores the step's actions; it is the false branch of the step's last onSuccess
        // decision.
        val successCriteriaTarget = next?.let{ stepNodeId(next, workflow) } ?: lastInWorkflowNodeId
        val stepNodeId = stepNodeId(step, workflow)

        return buildArazzoDefinition { addStepNodes(workflow, step, stepNodeId, onSuccessTarget, onFailureTarget, successCriteriaTarget) }
    }

    /**
     * lastInWorkflowNodeId here receives the successCriteriaTarget from addStepNodes, that is, the
     * next step or the workflow exit.
     */
    private fun buildOnSuccessAction(action: ArazzoSuccessAction, workflow: ArazzoWorkflow, step: ArazzoStep, next: ArazzoSuccessAction?, lastInWorkflowNodeId: String): ArazzoDefinition {
        // Only END and GOTO give a target; a RETRY success action makes targetId return null, and
        // this throws.
        val trueTarget = targetId(action, workflow) ?: throw IllegalArgumentException("Next id not found")
        // Success decisions form a chain: when one action's criteria fail, control moves to the
        // next action's decision, and after the last one to the next step.
        val falseTarget = next?.let{ edgeId(next, workflow, step) } ?: lastInWorkflowNodeId
        val decisionNodeId = edgeId(action, workflow, step)
        return buildArazzoDefinition { addSuccessDecision(workflow, step, action, decisionNodeId, trueTarget, falseTarget) }
    }

    /**
     * Failure decisions chain like success ones, but after the last action control goes to End,
     * not to the next step.
     */
    private fun buildOnFailureAction(action: ArazzoFailureAction, workflow: ArazzoWorkflow, step: ArazzoStep, next: ArazzoFailureAction?): ArazzoDefinition {
        // This may hold two targets for a retry, so the decision gets one True edge per target.
        val trueTargets = failureTargetIds(action, workflow, step) ?: throw IllegalArgumentException("Next id not found")
        val falseTarget = next?.let { edgeId(it, workflow, step) } ?: "End"
        val dataNodeId = edgeId(action, workflow, step)
        return buildArazzoDefinition { addFailureDecision(workflow, step, action, dataNodeId, falseTarget, trueTargets) }
    }

    /**
     * The decision node's id equals the action's edge id, which is how the edges built by the
     * callers find it.
     */
    private fun buildStepFlow(workflow: ArazzoWorkflow, step: ArazzoStep, action: Action): ArazzoDefinition {
        val nodeId = edgeId(action, workflow, step)
        return buildArazzoDefinition { addDecisionNode(action, workflow, step, nodeId) }
    }

    private fun buildInfoNodes(): ArazzoDefinition =
        buildArazzoDefinition { addInfoNodes() }

    private fun workflowIdOf(workflow: ArazzoWorkflow): String =
        workflow.workflowId

    /**
     * Step node ids join workflow id and step id with a hyphen, for example checkout and pay give
     * checkout-pay.
     */
    private fun stepNodeId(step: ArazzoStep, workflow: ArazzoWorkflow): String =
        "${workflowIdOf(workflow)}-${step.stepId}"

    /**
     * Action decision ids add the action name, for example checkout-pay-retryPay. Two actions with
     * the same name on one step would get the same id.
     */
    private fun edgeId(action: Action, workflow: ArazzoWorkflow, step: ArazzoStep): String =
        "${stepNodeId(step, workflow)}-${action.name}"

    /**
     * Maps an action to the node its True branch reaches, or null when the type needs no single
     * target.
     */
    private fun targetId(action: Action, workflow: ArazzoWorkflow): String? {
        return when (action.type) {
            ActionType.END -> "End"
            ActionType.GOTO -> resolveStepId(workflow, action.workflowId, action.stepId)
            ActionType.RETRY -> null
        }
    }

    // A retry targets the referenced step (if any) and then the failing step itself.
    private fun failureTargetIds(action: ArazzoFailureAction, workflow: ArazzoWorkflow, step: ArazzoStep): List<String>? {
        val targetIds = when (action.type) {
            ActionType.END -> listOfNotNull(targetId(action, workflow))
            ActionType.GOTO -> listOfNotNull(targetId(action, workflow))
            ActionType.RETRY -> buildList {
                if (action.workflowId != null || action.stepId != null) {
                    add(resolveStepId(workflow, action.workflowId, action.stepId))
                }
                add(resolveStepId(workflow, workflow.workflowId, step.stepId))
            }
        }
        return targetIds.ifEmpty { null }
    }

    /**
     * A null or unknown workflowId falls back to the given workflow. The node id is built by
     * stepNodeId with the workflow the step was found in.
     */
    private fun resolveStepId(workflow: ArazzoWorkflow, workflowId: String?, stepId: String?): String {
        val targetWorkflow = workflows.workflows.find { it.workflowId == workflowId } ?: workflow
        // A stepId that matches no step, including null, throws with the missing id in the
        // message.
        val targetStep = targetWorkflow.steps.find { it.stepId == stepId } ?: throw IllegalArgumentException("Step not found: $stepId")
        return stepNodeId(targetStep, targetWorkflow)
    }

    /**
     * Null for a workflow with no steps, which callers turn into End.
     */
    private fun firstStepId(workflow: ArazzoWorkflow): String? =
        workflow.steps.firstOrNull()?.let { stepNodeId(it, workflow) }

    private fun firstOnSuccessId(step: ArazzoStep, workflow: ArazzoWorkflow): String? =
        step.onSuccess.firstOrNull()?.let { edgeId(it, workflow, step) }

    private fun firstOnFailureId(step: ArazzoStep, workflow: ArazzoWorkflow): String? =
        step.onFailure.firstOrNull()?.let { edgeId(it, workflow, step) }

    /**
     * The criteria type is carried over through its string value, so it has to be one that
     * CriteriaType.fromValue accepts.
     */
    private fun toCriteriaData(criteria: List<Criteria>): List<CriteriaData> =
        criteria.map { CriteriaData(context = it.context, condition = it.condition, type = CriteriaType.fromValue(it.type.value)) }

    /**
     * The location is matched by the lowercased enum constant name of the parameter's type; a
     * constant named HEADER would be looked up as header.
     */
    private fun toStepParameters(parameters: List<Parameter>): List<StepDataParameter> =
        parameters.map {
            StepDataParameter(
                name = it.name,
                `in` = ParameterIn.fromValue(it.type.name.lowercase()),
                value = it.value,
            )
        }

    // Maps each item together with its successor (null for the last item).
    private fun <T, U> List<U>.mapWithNext(f: (current: U, next: U?) -> T): List<T> {
        // Used only for side effects in this class; each lambda call adds to the builder, and the
        // List<Unit> result is discarded.
        if(isEmpty()) return emptyList()
        return mapIndexed { index, item -> f(item, getOrNull(index + 1)) }
    }

    private fun ArazzoDefinitionBuilder.addRootNodes() {
        add(buildInfoNodes())
        add(buildWorkflowsDefinition())
    }

    private fun ArazzoDefinitionBuilder.addWorkflowTransitions(current: ArazzoWorkflow, next: ArazzoWorkflow?) {
        add(buildWorkflowEdge(current, next))
    }

    /**
     * The Start edge id takes its target's name, for example Start-to-checkout-pay, or
     * Start-to-End when there are no steps.
     */
    private fun ArazzoDefinitionBuilder.addStartEdges(startEdgeTarget: String, workflows: List<ArazzoWorkflow>) {
        add(Edge(id="Start-to-$startEdgeTarget", source="Start", target= startEdgeTarget))
        workflows.mapWithNext { current, next -> addWorkflowTransitions(current, next) }
    }

    /**
     * Every node here is placed at Position(0, 0). Workflow inputs are turned into an OpenAPI
     * schema through a Feature created only for that conversion.
     */
    private fun ArazzoDefinitionBuilder.addWorkflowNodes(workflow: ArazzoWorkflow, lastInWorkflowNodeId: String) {
        add(
            WorkflowNode(
                id = workflowIdOf(workflow),
                position = Position(0, 0),
                data = WorkflowData(
                    workflowId = workflowIdOf(workflow),
                    summary = workflow.summary,
                    description = workflow.description,
                    inputs = Feature(name = "throwAway").toOpenApiSchema(workflow.inputs),
                    dependsOn = workflow.dependsOn,
                    outputs = workflow.outputs,
                ),
            ),
        )
        // Each step is handled together with its successor, so the last step's branches lead to
        // lastInWorkflowNodeId.
        workflow.steps.mapWithNext { current, next -> addStepEdges(workflow, current, next, lastInWorkflowNodeId) }
    }

    private fun ArazzoDefinitionBuilder.addStepEdges(workflow: ArazzoWorkflow, current: ArazzoStep, next: ArazzoStep?, lastInWorkflowNodeId: String) {
        add(buildStepNodes(current, workflow, next, lastInWorkflowNodeId))
    }

    /**
     * Adds the step node, its SuccessCriteria decision, the three edges joining them, and then the
     * decision chains for the step's actions. Child nodes are tied to the workflow node through
     * parentId.
     */
    private fun ArazzoDefinitionBuilder.addStepNodes(
        workflow: ArazzoWorkflow,
        step: ArazzoStep,
        stepNodeId: String,
        onSuccessTarget: String,
        onFailureTarget: String,
        successCriteriaTarget: String,
    ) {
        // method comes from step.scenarios.first(), so a step needs at least one scenario or first()
        // throws NoSuchElementException. operationPath is kept only when operationId is null. A
        // request body that is NoBodyValue or NullValue gives no requestBody entry.
        add(
            StepNode(
                id = stepNodeId,
                position = Position(0, 0),
                parentId = workflowIdOf(workflow),
                extent = "parent",
                data = StepData(
                    method = step.scenarios.first().method.uppercase(),
                    openApiFile = step.apiInformation.sourceDescriptionUrl,
                    stepId = step.stepId,
                    parent = workflow.workflowId,
                    description = step.description,
                    operationId = step.operationId,
                    operationPath = step.operationPath.takeIf { step.operationId == null },
                    workflowId = step.workflowId,
                    parameters = toStepParameters(step.parameters),
                    requestBody = step.requestBody?.takeUnless { it is NoBodyValue || it is NullValue }?.let { requestBody ->
                        StepDataRequestBody(
                            contentType = step.requestBodyContentType,
                            payload = requestBody.toPlainValue(),
                        )
                    },
                    outputs = step.outputs,
                ),
            ),
        )

        // Each step has exactly one success-criteria decision, with id stepNodeId-SuccessCriteria,
        // for example checkout-pay-SuccessCriteria.
        val successCriteriaDecisionId = "$stepNodeId-SuccessCriteria"
        add(
            DecisionNode(
                id = successCriteriaDecisionId,
                position = Position(0, 0),
                parentId = workflowIdOf(workflow),
                extent = "parent",
                data = DecisionData(
                    name = "SuccessCriteria",
                    type = DecisionDataType.SUCCESS_CRITERIA,
                    successId = "onSuccess",
                    failureId = "onFailure",
                    stepParent = step.stepId,
                    slot = DecisionSlot.SUCCESS_CRITERIA,
                    parent = workflow.workflowId,
                    criteria = toCriteriaData(step.successCriteria),
                ),
            ),
        )

        // These three edges connect the step node to its decision and the decision to the targets
        // from buildStepNodes. Their ids are fixed per step, so each step is expected to pass
        // through here once.
        add(Edge(id = "$stepNodeId-to-SuccessCriteria", source = stepNodeId, target = successCriteriaDecisionId))
        add(Edge(id = "$stepNodeId-SuccessCriteria-onSuccess", source = successCriteriaDecisionId, target = onSuccessTarget, label = "onSuccess"))
        add(Edge(id = "$stepNodeId-SuccessCriteria-onFailure", source = successCriteriaDecisionId, target = onFailureTarget, label = "onFailure"))

        // The onSuccess chain gets successCriteriaTarget as its final fallback, while the
        // onFailure chain falls back to End inside buildOnFailureAction.
        step.onSuccess.mapWithNext { current, next -> addSuccessActions(workflow, step, successCriteriaTarget, current, next) }
        step.onFailure.mapWithNext { current, next -> addFailureActions(workflow, step, current, next) }
    }

    private fun ArazzoDefinitionBuilder.addSuccessActions(workflow: ArazzoWorkflow, step: ArazzoStep, successCriteriaTarget: String, current: ArazzoSuccessAction, next: ArazzoSuccessAction?) {
        add(buildOnSuccessAction(current, workflow, step, next, successCriteriaTarget))
    }

    private fun ArazzoDefinitionBuilder.addFailureActions(workflow: ArazzoWorkflow, step: ArazzoStep, current: ArazzoFailureAction, next: ArazzoFailureAction?) {
        add(buildOnFailureAction(current, workflow, step, next))
    }

    /**
     * onSuccessId is both the decision node's id and the source of its True and False edges; both
     * ids equal edgeId(action, workflow, step).
     */
    private fun ArazzoDefinitionBuilder.addSuccessDecision(
        workflow: ArazzoWorkflow,
        step: ArazzoStep,
        action: ArazzoSuccessAction,
        onSuccessId: String,
        onTrueTarget: String,
        onFalseTarget: String,
    ) {
        add(buildStepFlow(workflow, step, action))
        add(Edge(id = "$onSuccessId-to-$onTrueTarget", source = onSuccessId, target = onTrueTarget, label = "True"))
        add(Edge(id = "$onSuccessId-to-$onFalseTarget", source = onSuccessId, target = onFalseTarget, label = "False"))
    }

    /**
     * A retry failure action adds a True edge to the retried step and, if it names one, to another
     * step first, giving up to two True edges.
     */
    private fun ArazzoDefinitionBuilder.addFailureDecision(
        workflow: ArazzoWorkflow,
        step: ArazzoStep,
        action: ArazzoFailureAction,
        onFailureId: String,
        onFalseTarget: String,
        onTrueTargets: List<String>,
    ) {
        add(buildStepFlow(workflow, step, action))
        add(Edge(id = "$onFailureId-to-$onFalseTarget", source = onFailureId, target = onFalseTarget, label = "False"))

        // Edge ids include the target id, so two True edges from one decision differ unless both
        // targets are the same.
        onTrueTargets.forEach {
            add(Edge(id = "$onFailureId-to-$it", source = onFailureId, target = it, label = "True"))
        }
    }

    /**
     * Builds one decision node for either kind of action. The decision type is looked up from the
     * action type's string value.
     */
    private fun ArazzoDefinitionBuilder.addDecisionNode(
        action: Action,
        workflow: ArazzoWorkflow,
        step: ArazzoStep,
        nodeId: String,
    ) {
        val decisionType = DecisionDataType.fromValue(action.type.value())
        val criteria = toCriteriaData(action.criteria)
        // Every Action that is not an ArazzoSuccessAction is filed in the onFailure slot.
        val slot = if (action is ArazzoSuccessAction) DecisionSlot.ON_SUCCESS else DecisionSlot.ON_FAILURE
        add(
            DecisionNode(
                id = nodeId,
                position = Position(0, 0),
                parentId = workflowIdOf(workflow),
                extent = "parent",
                data = DecisionData(
                    name = action.name,
                    type = decisionType,
                    successId = "True",
                    failureId = "False",
                    stepParent = step.stepId,
                    slot = slot,
                    parent = workflow.workflowId,
                    workflowId = action.workflowId,
                    stepId = action.stepId,
                    criteria = criteria,
                ),
            ),
        )
    }

    /**
     * The Start node holds the whole document's metadata: arazzo version, info, source
     * descriptions, components with schemas converted from document.patterns, and the input JSON
     * as a plain value.
     */
    private fun ArazzoDefinitionBuilder.addInfoNodes() {
        add(
            CircleNode(
                id = "Start",
                position = Position(0, 0),
                data =
                    CircleData(
                        label = "▶",
                        handles =
                            listOf(
                                Handle(
                                    id = "Start",
                                    type = HandleType.SOURCE,
                                    position = HandlePosition.BOTTOM,
                                ),
                            ),
                        arazzo = document.workflow.arazzo,
                        info =
                            InfoData(
                                title = document.workflow.info?.title,
                                version = document.workflow.info?.version,
                                description = document.workflow.info?.description,
                            ),
                        sourceDescriptions =
                            document.workflow.sourceDescriptions.map {
                                SourceDescription(
                                    name = it.name,
                                    url = it.url,
                                    type = it.type,
                                )
                            },
                        components =
                            document.workflow.components?.let {
                                ComponentData(
                                    parameters = it.parameters,
                                    successActions = it.successActions,
                                    failureActions = it.failureActions,
                                    inputs =
                                        document.patterns.mapValues { (_, pattern) ->
                                            Feature(name = "throwAway").toOpenApiSchema(pattern)
                                        },
                                )
                            },
                        inputJson = sourceJson.toPlainValue(),
                        arazzoSpec = document.file.canonicalPath.takeUnless { omitCanonicalPath },
                    ),
            ),
        )

        // The End node has only a target handle at the top, so edges can end there but none start
        // from it.
        add(
            CircleNode(
                id = "End",
                position = Position(0, 0),
                data =
                    CircleData(
                        label = "⏹",
                        handles =
                            listOf(
                                Handle(
                                    id = "End",
                                    type = HandleType.TARGET,
                                    position = HandlePosition.TOP,
                                ),
                            ),
                    ),
            ),
        )
    }


    /**
     * Lets callers export spec text and a JSON value that are not stored on disk.
     */
    companion object TempFileExporter {
        fun exportFlowFromContent(yamlContent: String, jsonValue: Value, tempDir: File): String {
            val yamlFile = tempDir.resolve("temp.arazzo.yaml")
            val jsonFile = tempDir.resolve("temp.arazzo.json")
            // Both files use fixed names in tempDir, so an earlier temp.arazzo.yaml or
            // temp.arazzo.json there is overwritten.
            yamlFile.writeText(yamlContent)
            jsonFile.writeText(jsonValue.toStringLiteral())
            try {
                // omitCanonicalPath is true here, which leaves the temporary file's path out of
                // the output.
                return ArazzoExporter(contractFile = yamlFile, inputFile = jsonFile, omitCanonicalPath = true).exportFlow()
            } finally {
                // The finally block deletes both files whether serialization succeeds or throws;
                // construction has already read them by then.
                yamlFile.delete()
                jsonFile.delete()
            }
        }
    }
}
