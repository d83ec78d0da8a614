/*
 * Holds the workflow test hooks a caller provides on the classpath, listed in
 * META-INF/services/io.ralraro.arazzo.external.WorkFlowTestHook and loaded once through
 * ServiceLoader. No hook is built in, so without such a file onEach does nothing.
 */
package io.ralraro.arazzo.external

import java.util.ServiceLoader

object WorkflowTestHookRegistry {
    private val hooks: List<WorkFlowTestHook> by lazy {
        ServiceLoader.load(WorkFlowTestHook::class.java).toList()
    }

    fun onEach(block: (WorkFlowTestHook) -> Unit) {
        hooks.forEach(block)
    }
}
