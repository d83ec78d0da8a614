/*
 * The runtime workflows built from one Arazzo spec, in document order.
 */
package io.ralraro.arazzo.internal.model

internal data class ArazzoWorkflows(val workflows: List<ArazzoWorkflow>)
