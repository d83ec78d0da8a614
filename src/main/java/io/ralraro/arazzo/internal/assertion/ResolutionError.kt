/*
 * Represents a step or workflow id that could not be found, and converts it into a
 * ContractException whose message shows the id unquoted while the raw id is passed as the second
 * argument.
 */
package io.ralraro.arazzo.internal.assertion

import io.ralraro.arazzo.internal.model.unquote
import io.ralraro.core.pattern.ContractException

sealed interface ResolutionError {
    fun toContractException(): ContractException

    data class StepNotFound(val stepId: String) : ResolutionError {
        override fun toContractException(): ContractException =
            ContractException("Step with stepId ${stepId.unquote()} not found in the current workflow", stepId)
    }

    data class WorkflowNotFound(val workflowId: String) : ResolutionError {
        override fun toContractException(): ContractException =
            ContractException("Workflow with workflowId ${workflowId.unquote()} not found", workflowId)
    }
}
