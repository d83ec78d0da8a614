/*
 * Lets a JUnit Jupiter test class run Arazzo workflows by implementing this interface. test turns
 * generateTests into dynamic tests, and the static report hook calls ArazzoTests.report
 * once the tests have finished.
 */
package io.ralraro.arazzo

import io.ralraro.arazzo.internal.assertion.ArazzoTests
import java.util.stream.Stream
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestFactory

/**
 * JUnit Jupiter interface for running Arazzo workflows.
 *
 * [test] emits the DynamicTests; [report] runs after all tests.
 */
interface WorkflowTest: ArazzoTests {
    @TestFactory
    fun test(): Stream<DynamicTest> = generateTests()

    companion object {
        @JvmStatic
        @AfterAll
        fun report() {
            ArazzoTests.report()
        }
    }
}
