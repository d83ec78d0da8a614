/*
 * Label used to tag breadcrumbs that belong to a step.
 */
package io.ralraro.arazzo.internal.model

internal const val STEP_LABEL = "STEP"
