/*
 * Holds a workflow name with patterns keyed by string.
 */
package io.ralraro.arazzo.internal.request

import io.ralraro.core.pattern.Pattern

internal data class ExtrapolatedWorkflow(val name: String, val pattern: Map<String, Pattern>)
