/*
 * JUnit 5 class that builds dynamic tests from the spec held in TestContext and calls
 * ArazzoTests.report once after all of them.
 */
package io.ralraro.arazzo.internal.cli

import io.ralraro.arazzo.internal.assertion.ArazzoTests
import java.util.stream.Stream
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestFactory

class WorkflowTestSuite : ArazzoTests {

    companion object {

        @JvmStatic
        @AfterAll
        fun afterAll() {
            ArazzoTests.report()
        }
    }

    @TestFactory
    fun dynamicTests(): Stream<DynamicTest> {
        // TestContext must be assigned before JUnit calls this factory; otherwise these lateinit
        // reads throw.
        val specFile = TestContext.specFile
        val arazzoSpec = TestContext.arazzoSpec
        return ArazzoTests.buildTests(specFile, arazzoSpec)
    }
}
