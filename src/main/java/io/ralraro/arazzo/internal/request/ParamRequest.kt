/*
 * Pairs a pattern, stored under key, with a TaskHandler for ParameterEntry tasks.
 */
package io.ralraro.arazzo.internal.request

import io.ralraro.arazzo.internal.task.TaskHandler
import io.ralraro.core.pattern.Pattern

data class ParamRequest(
    val key: String,
    val pattern: Pattern,
    val extractor: TaskHandler<ParameterEntry>
)
