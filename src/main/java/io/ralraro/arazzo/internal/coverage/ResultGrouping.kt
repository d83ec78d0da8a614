/*
 * Nests records into a workflow-to-step-to-records map; groupBy keeps each group's records in
 * their list order.
 */
package io.ralraro.arazzo.internal.coverage

fun List<ArazzoTestResultRecord>.groupByWorkflowAndStep(): Map<String, Map<String, List<ArazzoTestResultRecord>>> {
    return this
        .groupBy { it.workflow }
        .mapValues { (_, records) ->
            records.groupBy { it.step }
        }
}
