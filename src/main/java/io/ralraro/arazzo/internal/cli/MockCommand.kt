/*
 * Serves a mock HTTP stub built from examples that ExampleGenerator derives from an Arazzo spec
 * and its inputs file. execute checks both files; startStub groups the generated example contents
 * by feature, writes a temporary config mapping each feature path to its base URL and builds the
 * HttpStub. watchAndServe then blocks. The stub field is shared by two users: the watcher callback
 * closes and rebuilds it when either file changes, and a shutdown hook closes whichever stub is
 * current.
 */
package io.ralraro.arazzo.internal.cli

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.arazzo.internal.example.ExampleGenerator
import io.ralraro.core.Feature
import io.ralraro.core.Source
import io.ralraro.core.SourceProvider
import io.ralraro.core.RalraroConfig
import io.ralraro.core.config.RalraroConfigVersion
import io.ralraro.core.config.v3.Consumes
import io.ralraro.core.log.StringLog
import io.ralraro.core.log.consoleLog
import io.ralraro.core.utilities.StubServerWatcher
import io.ralraro.stub.HttpStub
import io.ralraro.stub.contractInfoToHttpExpectations
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch

@CommandLine.Command(name = "mock", versionProvider = ArazzoVersionProvider::class, mixinStandardHelpOptions = true, description = ["Start mock server for arazzo specification using inputs file"])
class MockCommand : Callable<Int> {
    @CommandLine.Option(names = ["--spec-file"], required = true, description = ["Path to spec file"])
    lateinit var specFile: File

    @CommandLine.Option(names = ["--input"], required = false, description = ["Path to input file, defaults to <spec>_input.json"])
    var inputFile: File? = null

    @CommandLine.Option(names = ["--serverUrlIndex"], required = false, description = ["index of oas servers to use, defaults to 0"])
    var serverUrlIndex: Int = 0

    private var stub: HttpStub? = null

    override fun call(): Int {
        return execute()
    }

    fun execute(): Int {
        // Set before any file check, so it stays set even when the command then fails.
        System.setProperty("SERVER_URL_INDEX", serverUrlIndex.toString())
        if (!specFile.exists()) {
            consoleLog("Arazzo Spec file not found at ${specFile.canonicalPath}")
            return ExitCode.FAILURE.code
        }

        // The default input file is a sibling of the spec: flow.arazzo.yaml gives
        // flow.arazzo_input.json.
        val resolvedInputFile = inputFile ?: specFile.resolveSibling("${specFile.nameWithoutExtension}_input.json")
        if (!resolvedInputFile.exists()) {
            consoleLog("Input file not found at ${resolvedInputFile.canonicalPath}")
            return ExitCode.FAILURE.code
        }

        return try {
            consoleLog("Generating Examples for Arazzo Spec at ${specFile.canonicalPath}")
            stub = startStub(specFile, resolvedInputFile)
            stub?.printStartupMessage()
            // watchAndServe blocks until the shutdown hook releases its latch, so SUCCESS is only
            // returned during JVM shutdown.
            watchAndServe(specFile, resolvedInputFile)
            ExitCode.SUCCESS.code
        } catch (e: Throwable) {
            consoleLog(e)
            ExitCode.FAILURE.code
        }
    }

    private fun watchAndServe(specFile: File, inputFile: File) {
        val pathsToWatch = listOf(specFile, inputFile).map { it.canonicalPath }

        StubServerWatcher(pathsToWatch).watchForChanges {
            restartServers(specFile, inputFile)
        }

        // The latch keeps the calling thread parked. The hook reads stub when it runs, under the
        // lock a restart holds, so it closes the latest restarted instance, and it counts down in
        // finally even if close throws.
        val shutdownLatch = CountDownLatch(1)
        Runtime.getRuntime().addShutdownHook(Thread {
            try {
                synchronized(this) { stub?.close() }
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            } finally {
                shutdownLatch.countDown()
            }
        })
        shutdownLatch.await()
    }

    @Synchronized
    private fun restartServers(specFile: File, inputFile: File) {
        consoleLog(StringLog("Restarting mock servers..."))

        // Close and start are wrapped separately, so a failed close still lets a new stub start;
        // if starting fails, stub keeps the closed instance.
        runCatching { stub?.close() }.onFailure { e ->
            consoleLog(e, "Error stopping servers")
        }

        runCatching { stub = startStub(specFile, inputFile) }.onFailure { e ->
            consoleLog(e, "Error starting server")
        }
    }

    companion object {
        fun startStub(specFile: File, inputFile: File): HttpStub {
            val examples = ExampleGenerator(specFile, inputFile).generateExamples()

            // Example: entries (A,c1), (A,c2), (B,c3) give {A:[c1,c2], B:[c3]}, one content list
            // per feature for contractInfoToHttpExpectations.
            val contentHolder = mutableMapOf<Feature, MutableList<String>>()
            examples.forEach {
                val contentList = contentHolder.getOrPut(it.feature) { mutableListOf() }
                contentList.add(it.content.toJSON().toStringLiteral())
            }

            // Keyed by feature path; if several entries share a path, the last one's base URL
            // wins.
            val urlMap = examples.associateBy({ it.feature.path }, { it.baseUrl })
            val configFile = writeTempConfig(urlMap)

            val featureList = examples.map { it.feature }.distinct()
            val scenarioList = contentHolder.toList()

            val httpExpectations = contractInfoToHttpExpectations(scenarioList)

            return HttpStub(
                features = featureList,
                httpStubs = httpExpectations,
                ralraroConfigPath = configFile.canonicalPath,
                baseUrlMap = urlMap,
                logMessage = ::consoleLog
            )
        }

        private fun writeTempConfig(urlMap: Map<String, String>): File {
            val source = Source(
                provider = SourceProvider.filesystem,
                consumes = urlMap.map { (path, baseUrl) ->
                    Consumes.ObjectValue.FullUrl(baseUrl, listOf(path))
                }
            )

            val ralraroConfig = RalraroConfigVersion.convertToLatestVersionedConfig(RalraroConfig(sources = listOf(source)))

            // Written as a temp JSON file whose path is handed to HttpStub; deleteOnExit removes
            // it when the JVM exits normally.
            return File.createTempFile("ralraro", ".json").apply {
                writeText(ObjectMapper().writeValueAsString(ralraroConfig))
                deleteOnExit()
            }
        }
    }
}
