// Stand-in for the io.ralraro.test library (not available): JUnit Platform listener that counts results and sets the exit code.
package io.ralraro.test.listeners

import org.junit.platform.engine.TestExecutionResult
import org.junit.platform.launcher.TestExecutionListener
import org.junit.platform.launcher.TestIdentifier
import org.junit.platform.launcher.TestPlan
import kotlin.system.exitProcess as exit

/**
 * Registered for the launcher in META-INF/services, so every launcher the process creates reports
 * here. Tests that pass count as successes; any test or container that fails counts as a failure,
 * while aborted (skipped) tests count as neither.
 */
class ContractExecutionListener : TestExecutionListener {
    override fun executionSkipped(testIdentifier: TestIdentifier, reason: String) {
        if (testIdentifier.isTest) println("${testIdentifier.displayName} skipped: $reason")
    }

    override fun executionFinished(testIdentifier: TestIdentifier, testExecutionResult: TestExecutionResult) {
        when (testExecutionResult.status) {
            TestExecutionResult.Status.SUCCESSFUL -> if (testIdentifier.isTest) success++
            TestExecutionResult.Status.FAILED -> {
                failure++
                val message = testExecutionResult.throwable.map { it.message ?: it.toString() }.orElse("")
                println("${testIdentifier.displayName} failed:\n$message\n")
            }
            TestExecutionResult.Status.ABORTED -> if (testIdentifier.isTest) aborted++
            null -> {}
        }
    }

    override fun testPlanExecutionFinished(testPlan: TestPlan) {
        println("Tests run: ${success + failure + aborted}, Successes: $success, Failures: $failure, Skipped: $aborted")
    }

    companion object {
        private var success = 0
        private var failure = 0
        private var aborted = 0

        /**
         * Ends the process: 0 when nothing failed, otherwise 1.
         */
        fun exitProcess(): Nothing = exit(if (failure == 0) 0 else 1)
    }
}
