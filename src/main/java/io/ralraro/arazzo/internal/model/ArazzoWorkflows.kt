/*
 * The runtime workflows built from one Arazzo spec, in document order.
 */
package io.ralraro.arazzo.internal.model

data class ArazzoWorkflows(val workflows: List<ArazzoWorkflow>)
