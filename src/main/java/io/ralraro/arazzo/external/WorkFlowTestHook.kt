/*
 * Callback a caller implements to follow an Arazzo test run: each executed test record, the
 * coverage per workflow and overall once the report is built, and the end of the run. Every
 * method does nothing unless overridden.
 */
package io.ralraro.arazzo.external

interface WorkFlowTestHook {
    fun onExecute(record: HookTestRecord) {}

    fun onWorkflowCoverage(workflow: String, percent: Int) {}

    fun onFinalCoverage(percent: Int) {}

    fun onEnd() {}
}
