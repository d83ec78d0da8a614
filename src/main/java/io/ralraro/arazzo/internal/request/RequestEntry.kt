/*
 * Groups a Request with its task handlers, typed TaskHandler<out Task> so handlers for any Task
 * subtype fit, plus the step id.
 */
package io.ralraro.arazzo.internal.request

import io.ralraro.arazzo.internal.request.tree.Request
import io.ralraro.arazzo.internal.task.Task
import io.ralraro.arazzo.internal.task.TaskHandler

internal data class RequestEntry(
    val request: Request,
    val commands: List<TaskHandler<out Task>>,
    val stepId: String
)
