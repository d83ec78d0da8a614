/*
 * Breadcrumb labels for workflow and input validation failures.
 */
package io.ralraro.arazzo.internal.model

internal const val WORKFLOW_LABEL = "WORKFLOW"
internal const val INPUTS_LABEL = "INPUTS"
