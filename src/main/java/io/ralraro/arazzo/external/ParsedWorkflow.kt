/*
 * A workflow as parseArazzoFromFile hands it back: its id and its steps' ids, in spec order.
 */
package io.ralraro.arazzo.external

data class ParsedWorkflow(
    val workflowId: String,
    val steps: List<ParsedStep>
)

data class ParsedStep(
    val stepId: String
)
