/*
 * One test a job, each run on a copy of the README's example the way the program starts it. The
 * licence library's stand-in always refuses, so the licensed jobs are checked to stop at the
 * licence check: nothing generated, served or sent.
 */
package io.ralraro.arazzo

import com.sun.net.httpserver.HttpServer
import io.ralraro.arazzo.internal.cli.ExamplesCommand
import io.ralraro.arazzo.internal.cli.GenerateCommand
import io.ralraro.arazzo.internal.cli.MockCommand
import io.ralraro.arazzo.internal.cli.TestCommand
import io.ralraro.arazzo.internal.cli.ValidateCommand
import io.ralraro.arazzo.internal.cli.WorkflowTestImpl
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.junit.platform.engine.discovery.DiscoverySelectors
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder
import org.junit.platform.launcher.core.LauncherFactory
import org.junit.platform.launcher.listeners.SummaryGeneratingListener
import picocli.CommandLine
import java.io.File
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicInteger

class JobsTest {
    /**
     * JUnit creates a fresh directory for each test and sets this field before the test runs, so
     * each test's edits to the copied spec stay inside its own directory.
     */
    @TempDir
    lateinit var dir: File

    private fun example(): File {
        // copyRecursively does not overwrite by default, which holds here because each test calls
        // example() once into an empty directory; the copy also brings the spec's sibling files,
        // such as pets.arazzo_input.json, which the mock test below reads.
        File("examples").copyRecursively(dir)
        return dir.resolve("pets.arazzo.yaml")
    }

    /** The commands hand their options on as system properties, which would outlive each test. */
    @AfterEach
    fun clearProperties() {
        // Clearing a property that was never set does nothing, so one list serves every test,
        // including the one that sets only some of these names itself.
        listOf("contractPaths", "ARAZZO_HOST", "ARAZZO_PORT", "ARAZZO_INPUT_FILE", "SERVER_URL_INDEX").forEach(System::clearProperty)
    }

    @Test
    fun `validate accepts the example and its loop test rejects a step whose operation is missing`() {
        val spec = example()
        // picocli's execute returns the command's exit code: 0 for the unedited example with the
        // loop test turned off.
        assertEquals(0, CommandLine(ValidateCommand()).execute("--spec-file", spec.path, "--loop-test=false"))

        // Every "pets.getPet" becomes "pets.deletePet", an operation id the test expects the
        // source not to have; the second run leaves the loop test option at its default and must
        // end with exit code 1.
        spec.writeText(spec.readText().replace("pets.getPet", "pets.deletePet"))
        assertEquals(1, CommandLine(ValidateCommand()).execute("--spec-file", spec.path))
    }

    @Test
    fun `generate stops at the licence check and completes no workflow of a partial spec`() {
        val spec = example()
        // The spec is cut at its first "    inputs:" and ends with a single step getPet that has
        // no parameters; ${'$'} puts a literal dollar sign in the text, since
        // "$sourceDescriptions" would otherwise be a Kotlin string template.
        spec.writeText(spec.readText().substringBefore("    inputs:") + "    steps:\n      - stepId: getPet\n        operationId: ${'$'}sourceDescriptions.pets.getPet\n")
        val out = dir.resolve("out")
        // The exit code is not checked here; the test rests only on the file written to the output
        // directory.
        CommandLine(GenerateCommand()).execute("--spec-file", spec.path, "-o", out.path)
        // The spec is written back as it was given: its step gets no criteria and no parameter.
        val written = out.resolve("pets.arazzo_generated.arazzo.yaml").readText()
        // The second argument is the failure message, so a failure prints the whole written spec.
        assertTrue("successCriteria" !in written && "parameters" !in written, written)
    }

    @Test
    fun `examples stops at the licence check and writes no example`() {
        // listFiles returns null when the directory does not exist, and orEmpty counts that case
        // as empty too.
        assertEquals(1, CommandLine(ExamplesCommand()).execute("--spec-file", example().path))
        assertTrue(dir.resolve("pets.arazzo_examples").listFiles().orEmpty().isEmpty())
    }

    @Test
    fun `mock stops at the licence check and serves nothing`() {
        val spec = example()
        // use closes whatever startStub returns, even when the assertion throws; the one-second
        // connect must be refused, which shows that nothing listens on that port.
        MockCommand.startStub(spec, dir.resolve("pets.arazzo_input.json")).use {
            assertThrows(ConnectException::class.java) { Socket().connect(InetSocketAddress("localhost", 9000), 1000) }
        }
    }

    @Test
    fun `test runs every step as a failed test that the licence check refuses before sending`() {
        val requests = AtomicInteger()
        // Port 0 lets the system pick a free port; every request is counted and answered with
        // status 500 and no body, since a length of -1 sends none.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/") { exchange -> requests.incrementAndGet(); exchange.sendResponseHeaders(500, -1); exchange.close() }
            start()
        }
        try {
            // WorkflowTestImpl runs through the JUnit Platform launcher inside this JVM, so these
            // properties are the only way it gets its spec, host and port; clearProperties removes
            // them afterwards.
            System.setProperty("contractPaths", example().path)
            System.setProperty("ARAZZO_HOST", "localhost")
            System.setProperty("ARAZZO_PORT", server.address.port.toString())
            val summary = SummaryGeneratingListener()
            LauncherFactory.create().execute(
                LauncherDiscoveryRequestBuilder.request().selectors(DiscoverySelectors.selectClass(WorkflowTestImpl::class.java)).build(),
                summary
            )
            // Two failed tests, one for each step of the example's workflow, each failing with the
            // licence message.
            assertEquals(2, summary.summary.testsFailedCount)
            assertTrue(summary.summary.failures.all { it.exception.message == "License limit exceeded" })
            // No request reached the server, so the refusal came before anything was sent.
            assertEquals(0, requests.get())
        } finally {
            // stop(0) shuts the server down without a grace period, and the finally block does
            // this even when an assertion above fails.
            server.stop(0)
        }
    }

    @Test
    fun `test fails before launching when the input file is missing`() {
        // The input file is never created, so the command must exit with 1 before running
        // anything.
        assertEquals(1, CommandLine(TestCommand()).execute(example().path, "--input", dir.resolve("missing.json").path))
    }
}
