/*
 * Records a step output for each pattern entry after rewriting its key from the step's own outputs
 * path to one rooted at sourceName. For optional entries, it also adds an "end" success action
 * that fires when that value is null. execute relocates the key, names the output by the key's
 * last segment and skips names already present, then hands optional entries to addSuccessAction.
 * addSuccessAction resolves the path through the shared companion PathResolver and scans existing
 * simple null checks so a path is not guarded twice. The step's outputs and onSuccess lists are
 * the state these methods mutate.
 */
package io.ralraro.arazzo.internal.request

import com.apiflows.model.Criterion
import com.apiflows.model.Step
import com.apiflows.model.SuccessAction
import io.ralraro.arazzo.internal.condition.Expression
import io.ralraro.arazzo.internal.condition.ExpressionParser
import io.ralraro.arazzo.internal.dispatch.PathResolver
import io.ralraro.arazzo.internal.keypath.PathValues
import io.ralraro.arazzo.internal.request.tree.PatternEntry
import io.ralraro.arazzo.internal.task.TaskHandler
import io.ralraro.core.Resolver
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.Pattern

class StepOutputBinder(
    private val step: Step,
    private val pattern: Pattern,
    val resolver: Resolver,
    private val sourceName: String
) : TaskHandler<PatternEntry> {
    override fun execute(entry: PatternEntry) {
        val relocatedEntry = relocateOutput(entry)
        val outputKey = PathValues.lastSegment(relocatedEntry.key)
        // The first entry wins for an output name, and a later entry with the same last segment is
        // dropped together with its success action.
        if (step.outputs.containsKey(outputKey)) {
            logger.debug("Output $outputKey already exists for step ${step.stepId}")
            return
        }
        // The stored value is the relocated key with its leading "$", not the original steps
        // expression.
        step.outputs[outputKey] = relocatedEntry.key
        if (relocatedEntry.isOptional) addSuccessAction(relocatedEntry)
    }

    override fun tryExecute(value: Any): Result<Unit> {
        if (value !is PatternEntry) return Result.failure(IllegalArgumentException("Expected a PatternEntry for output"))
        execute(value); return Result.success(Unit)
    }

    private fun addSuccessAction(entry: PatternEntry) {
        // Strips "$" and then sourceName, so with sourceName "src" the key "$src.x" leaves ".x"
        // for the resolver.
        val raw = entry.key.removePrefix("$").removePrefix(sourceName)
        // When the resolver yields null, no action is added.
        val suffix = pathResolver.resolvePath(pattern, resolver, raw) ?: return
        val path = PathValues.joinPath(sourceName, suffix)
        // A criterion counts if its identifier text starts with path, so a check on a longer path
        // under it also suppresses this action.
        if (hasCriterionFor(path)) return
        val action = SuccessAction().apply {
            name = successActionName(suffix); type = "end"
            // Written as a runtime expression with a leading "$" so the workflow ends when the
            // value is null.
            criteria = listOf(Criterion().apply { condition = "\$$path == null"; type = "simple" })
        }
        step.onSuccess.add(action)
    }

    private fun hasCriterionFor(path: String): Boolean =
        (step.onSuccess.flatMap { it.criteria } + step.successCriteria)
            .let(::collectSimpleConditions)
            .any { cond -> cond.startsWith(path) }

    // Identifiers that simple criteria compare against null with == or !=
    private fun collectSimpleConditions(criteria: List<Criterion>): Set<String> {
        // Treats a criterion as simple when its type is "simple", or when both type and context
        // are null.
        val simpleCriteria = criteria.filter { it.type == "simple" || (it.type == null && it.context == null) }
        return simpleCriteria.mapNotNull { crit ->
            val comparison = ExpressionParser.parse(crit.condition) as? Expression.Comparison
            val left = comparison?.left
            when {
                comparison == null -> null
                left !is Expression.Identifier -> null
                comparison.operator != "==" && comparison.operator != "!=" -> null
                comparison.right !is Expression.NullLiteral -> null
                else -> left.nameText
            }
        }.toSet()
    }

    private fun relocateOutput(entry: PatternEntry): PatternEntry {
        // Keys without this prefix are left whole and are still joined under sourceName.
        val suffix = entry.key.removePrefix("\$steps.${step.stepId}.outputs")
        val relocatedKey = "\$${PathValues.joinPath(sourceName, suffix)}"
        return entry.copy(key = relocatedKey)
    }

    private fun successActionName(path: String) =
        if (path == "[0]") "IsArrayEmpty" else PathValues.lastSegment(path) + "IsMissing"

    companion object {
        /**
         * A single resolver is shared by every instance.
         */
        internal val pathResolver: PathResolver = PathResolver()
    }
}
