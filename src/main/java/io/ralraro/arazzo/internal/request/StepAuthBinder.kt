/*
 * Turns a map of auth names to values into step parameters. For each key, tryExecute picks query
 * or header from authSets, then appends the pair through execute.
 */
package io.ralraro.arazzo.internal.request

import com.apiflows.model.Parameter
import com.apiflows.model.Step
import io.ralraro.arazzo.internal.task.TaskHandler

class StepAuthBinder(
    private val step: Step,
    private val authSets: List<Set<String>>
) : TaskHandler<AuthParamEntry> {
    override fun execute(entry: AuthParamEntry) {
        step.parameters.add(
            Parameter().apply { this.name = entry.name; this.`in` = entry.`in`; value = entry.source }
        )
    }

    override fun tryExecute(value: Any): Result<Unit> {
        // Null, non-map or empty input fails before any parameter is added.
        if (value !is Map<*, *> || value.isEmpty()) return Result.failure(IllegalArgumentException("Expected a map source for auth parameter $value"))
        // Picks the first set whose size matches the map, else the first set, which throws if
        // authSets is empty. For example, with sets {api_key} and {user, token}, a two-entry map
        // picks {user, token}.
        val chosenSet = authSets.firstOrNull { it.size == value.size } ?: authSets.first()
        value.forEach { (k, v) ->
            val key = k.toString()
            val loc = if (chosenSet.contains(key)) "query" else "header"
            // A null value becomes the string "null" through toString.
            execute(AuthParamEntry(key, v.toString(), loc))
        }
        return Result.success(Unit)
    }
}
