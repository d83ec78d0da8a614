/*
 * Lists what may follow a step: continue, end, go to a target, or retry an action after a delay up
 * to a limit.
 */
package io.ralraro.arazzo.internal.assertion

import io.ralraro.arazzo.internal.model.Action

sealed interface FlowAction {
    data object Continue : FlowAction
    data object End : FlowAction
    data class Goto(val target: ResolutionError) : FlowAction
    data class Retry(
        val action: Action,
        val retryAfter: Long,
        val retryLimit: Int,
        val target: ResolutionError?
    ) : FlowAction
}
