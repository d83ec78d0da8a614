/*
 * Runs the Arazzo workflow tests against a running service. It copies the command-line options
 * into JVM system properties, then launches the WorkflowTestImpl JUnit class through the JUnit
 * Platform launcher. The properties are set before discovery, so they are in place when the tests
 * start. ContractExecutionListener.exitProcess is expected to end the process. Any exception is
 * logged and turned into a failure exit code.
 */
package io.ralraro.arazzo.internal.cli

import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.test.listeners.ContractExecutionListener
import org.junit.platform.engine.discovery.DiscoverySelectors
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder
import org.junit.platform.launcher.core.LauncherFactory
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters
import java.io.File
import java.util.concurrent.Callable

@Command(
    name = "test",
    versionProvider = ArazzoVersionProvider::class,
    mixinStandardHelpOptions = true,
    description = ["Test an arazzo specification"]
)
class TestCommand: Callable<Int> {

    @Parameters(description = ["Arazzo Contract file paths"], arity = "0..*")
    var specPaths: List<String> = listOf()

    @Option(names = ["--input"], required = false, description = ["Path to input file, defaults to <spec>_input.json"])
    var inputFile: File? = null

    @Option(names = ["--host"], required = false, description = ["Host to connect to, defaults to localhost"])
    var host: String = "localhost"

    @Option(names = ["--port"], required = false, description = ["Port to connect to, defaults to 8080"])
    var port: Int = 9000

    @Option(names = ["--serverUrlIndex"], required = false, description = ["index of oas servers to use, defaults to 0"])
    var serverUrlIndex: Int = 0

    fun execute(): Int {
        try {
            System.setProperty("ARAZZO_HOST", host)
            System.setProperty("ARAZZO_PORT", port.toString())
            System.setProperty("SERVER_URL_INDEX", serverUrlIndex.toString())
            // contractPaths is set only when paths are given, so an empty argument list leaves any
            // existing value of that property untouched.
            if(specPaths.isNotEmpty()) {
                System.setProperty("contractPaths", specPaths.joinToString(","))
            }

            inputFile?.let { file ->
                if (!file.exists()) throw ContractException("Input file not found", file.canonicalPath)
                System.setProperty("ARAZZO_INPUT_FILE", file.canonicalPath)
            }

            val launcher = LauncherFactory.create()
            val request = LauncherDiscoveryRequestBuilder.request()
                .selectors(DiscoverySelectors.selectClass(WorkflowTestImpl::class.java)).build()

            // Discovery is followed by execution of the same request, which runs every test found
            // in the selected class.
            launcher.discover(request)
            launcher.execute(request)

            ContractExecutionListener.exitProcess()
            return ExitCode.FAILURE.code  // Fallback if the listener did not exit the process
        } catch (e: Exception) {
            logger.log(e)
            return ExitCode.FAILURE.code
        }
    }

    /**
     * Picocli calls this method, so the command's result comes straight from execute.
     */
    override fun call(): Int = execute()
}
