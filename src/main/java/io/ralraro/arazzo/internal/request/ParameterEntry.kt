/*
 * A Task carrying a single source string for a parameter.
 */
package io.ralraro.arazzo.internal.request

import io.ralraro.arazzo.internal.task.Task

data class ParameterEntry(val source: String) : Task
