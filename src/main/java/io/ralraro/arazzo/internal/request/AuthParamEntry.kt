/*
 * Carries one auth parameter's name, value and location for StepAuthBinder.
 */
package io.ralraro.arazzo.internal.request

import io.ralraro.arazzo.internal.task.Task

data class AuthParamEntry(
    val name: String,
    val source: String,
    val `in`: String
) : Task
