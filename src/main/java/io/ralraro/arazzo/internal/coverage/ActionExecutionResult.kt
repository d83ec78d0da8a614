/*
 * Records one onSuccess or onFailure action of an executed step: the outputs it was evaluated
 * against and the flow action it chose. Actions of the branch that ran are marked as failure
 * child actions; those of the branch not taken are only listed. An action that was evaluated but
 * chose nothing counts as checked, so the flow went on past it.
 */
package io.ralraro.arazzo.internal.coverage

import com.fasterxml.jackson.annotation.JsonIgnore
import io.ralraro.arazzo.internal.assertion.FlowAction
import io.ralraro.arazzo.internal.model.Action

data class ActionExecutionResult(
    val action: Action,
    val outputs: Map<String, Any>,
    val flowAction: FlowAction? = null,
    val isFailureChildAction: Boolean = false
) {
    @get:JsonIgnore
    val instruction: FlowAction? get() = flowAction

    val isChecked: Boolean get() = isFailureChildAction && flowAction == null
}
