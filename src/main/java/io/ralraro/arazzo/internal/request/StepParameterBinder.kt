/*
 * Appends one parameter to the step per entry, using this binder's name, the lowercased
 * ParameterLocation name and the entry's source. tryExecute wraps a raw String and rejects any
 * other type without touching the step.
 */
package io.ralraro.arazzo.internal.request

import com.apiflows.model.Parameter
import com.apiflows.model.Step
import io.ralraro.arazzo.internal.task.TaskHandler

class StepParameterBinder(
    private val step: Step,
    private val location: ParameterLocation,
    private val name: String
) : TaskHandler<ParameterEntry> {
    override fun execute(entry: ParameterEntry) {
        // Each call appends, so repeated calls add parameters with the same name.
        step.parameters.add(Parameter().apply { this.name = this@StepParameterBinder.name; this.`in` = location.name.lowercase(); value = entry.source })
    }

    override fun tryExecute(value: Any): Result<Unit> {
        if (value !is String) return Result.failure(IllegalArgumentException("Expected a string source for parameter $name"))
        execute(ParameterEntry(value)); return Result.success(Unit)
    }
}
