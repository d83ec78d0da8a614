/*
 * Wraps an arbitrary payload object so it can be handled as a Task.
 */
package io.ralraro.arazzo.internal.request

import io.ralraro.arazzo.internal.task.Task

data class PayloadData(val payload: Any) : Task
