/*
 * Carries one key's pattern, its optionality and the handler that runs it as a task.
 */
package io.ralraro.arazzo.internal.request.tree

import io.ralraro.arazzo.internal.task.Task
import io.ralraro.arazzo.internal.task.TaskHandler
import io.ralraro.core.pattern.Pattern

data class PatternEntry(val key: String, val pattern: Pattern, val isOptional: Boolean, val command: TaskHandler<PatternEntry>) : Task
