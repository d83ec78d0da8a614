/*
 * Validates an Arazzo specification and can then check it end to end. It first checks that the
 * spec file exists and resolves the input file. It then loads the spec with ArazzoSpec.load, where
 * a load failure is reported as errors and a failure code. On success the spec is stored in
 * TestContext. A loop test then starts a stub from the spec and input, runs WorkflowTestSuite
 * through the JUnit launcher, and closes the stub afterwards.
 */
package io.ralraro.arazzo.internal.cli

import io.ralraro.arazzo.internal.model.ArazzoSpec
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.test.listeners.ContractExecutionListener
import org.junit.platform.engine.discovery.DiscoverySelectors
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder
import org.junit.platform.launcher.core.LauncherFactory
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import java.io.File
import java.util.concurrent.Callable

@Command(
    name = "validate",
    versionProvider = ArazzoVersionProvider::class,
    mixinStandardHelpOptions = true,
    description = ["Validate arazzo specification"]
)
class ValidateCommand : Callable<Int> {
    @Option(names = ["--spec-file"], required = true, description = ["Path to spec file"])
    lateinit var specFile: File

    @Option(names = ["--serverUrlIndex"], required = false, description = ["index of oas servers to use, defaults to 0"])
    var serverUrlIndex: Int = 0

    @Option(names = ["--input"], required = false, description = ["Path to input file, defaults to <spec>_input.json"])
    var inputFile: File? = null

    @Option(names = ["--loop-test"], required = false, description = ["Run loop test"], defaultValue = "true")
    var loopTest: Boolean = true

    @Option(names = ["--debug"], required = false, description = ["Enable debug logging"])
    var debug: Boolean = false

    fun execute(): Int {
        if (!specFile.exists()) {
            consoleLog("Arazzo Spec file not found at ${specFile.canonicalPath}")
            return ExitCode.FAILURE.code
        }

        System.setProperty("SERVER_URL_INDEX", serverUrlIndex.toString())

        val inputFile = inputFile ?: specFile.resolveSibling("${specFile.nameWithoutExtension}_input.json")
        // This throw sits outside the try below, so it propagates out of call instead of being
        // turned into an exit code here.
        if (!inputFile.exists()) throw ContractException("Input file not found", inputFile.canonicalPath)
        System.setProperty("ARAZZO_INPUT_FILE", inputFile.canonicalPath)

        return try {
            val loaded = ArazzoSpec.load(specFile)
            consoleLog("Arazzo Specification at ${specFile.nameWithoutExtension} is valid\n")
            // The loaded spec and its file are placed in the shared TestContext before the loop
            // test runs.
            TestContext.arazzoSpec = loaded
            TestContext.specFile = specFile
            // With the loop test disabled, a successful load alone yields the success code.
            if (!loopTest) return ExitCode.SUCCESS.code
            runLoopTest(specFile, inputFile)
        } catch (t: Throwable) {
            consoleLog("Arazzo Specification at ${specFile.nameWithoutExtension} has errors:\n")
            consoleLog(exceptionCauseMessage(t))
            ExitCode.FAILURE.code
        }
    }

    private fun runLoopTest(specFile: File, inputFile: File): Int {
        val stub = MockCommand.startStub(specFile, inputFile)
        return try {
            consoleLog("Running Loop test with ralraro Stub...")

            val launcher = LauncherFactory.create()
            val request = LauncherDiscoveryRequestBuilder.request()
                .selectors(DiscoverySelectors.selectClass(WorkflowTestSuite::class.java))
                .build()

            launcher.discover(request)
            launcher.execute(request)

            ContractExecutionListener.exitProcess()
            ExitCode.FAILURE.code  // Fallback if the listener did not exit the process
        } catch (t: Throwable) {
            consoleLog("Error during test execution:\n")
            consoleLog(exceptionCauseMessage(t))
            ExitCode.FAILURE.code
        } finally {
            // The stub is closed in finally, so it is released whether the suite returns normally
            // or throws.
            stub.close()
        }
    }

    override fun call(): Int = execute()
}
