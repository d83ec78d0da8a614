/*
 * Finds an Arazzo spec, loads and validates it, then turns the input file into a stream of JUnit
 * dynamic tests over the contracts of the spec's workflow graph. Each executed test is wrapped in
 * a result record, passed to every registered hook and added to a shared list in the companion.
 * The companion also holds the start time, the Ralraro config and the last spec built. report()
 * reads that state, so it must run after buildTests; otherwise the lateinit lastSpec throws.
 */
package io.ralraro.arazzo.internal.assertion

import io.ralraro.arazzo.external.WorkflowTestHookRegistry
import io.ralraro.arazzo.internal.coverage.ArazzoTestResultRecord
import io.ralraro.arazzo.internal.coverage.CoverageReporter
import io.ralraro.arazzo.internal.model.ArazzoSpec
import io.ralraro.core.RalraroConfig
import io.ralraro.core.configFileName
import io.ralraro.core.loadRalraroConfig
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.Flags
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.utilities.exitWithMessage
import org.junit.jupiter.api.DynamicTest
import java.io.File
import java.util.stream.Stream

interface ArazzoTests {
    fun generateTests(): Stream<DynamicTest> {
        // The contract path is resolved before anything is read, and a missing spec fails fast
        // with a RuntimeException.
        val specFile = File(resolveContractPath())
        if (specFile.exists().not()) throw RuntimeException("Spec file not found at ${specFile.absolutePath}")

        val spec = ArazzoSpec.loader.loadValidated(specFile)
        return buildTests(specFile, spec)
    }

    companion object {
        const val INPUT_FILE_ENV_VALUE = "ARAZZO_INPUT_FILE"
        const val HOST_ENV_VALUE = "ARAZZO_HOST"
        const val PORT_ENV_VALUE = "ARAZZO_PORT"
        const val VALIDATE_ENV_VALUE = "ARAZZO_VALIDATE"
        const val SERVER_URL_INDEX = "SERVER_URL_INDEX"

        /**
         * This is taken when the companion is first initialised, so the reported duration counts
         * from then rather than from the first test.
         */
        private val startTime = System.currentTimeMillis()
        private val results = mutableListOf<ArazzoTestResultRecord>()
        /**
         * The config is loaded once. A ContractException is logged and yields null, so report()
         * falls back to a default RalraroConfig, while any other error exits the process.
         */
        private val config: RalraroConfig? = loadConfig()
        private lateinit var lastSpec: ArazzoSpec

        internal fun buildTests(specFile: File, spec: ArazzoSpec): Stream<DynamicTest> {
            // Remembered for report(), which builds the coverage report from whichever spec was built
            // last.
            lastSpec = spec
            // For specs/orders.arazzo.yaml, nameWithoutExtension is "orders.arazzo", so the default
            // becomes orders.arazzo_input.json in the spec's canonical directory.
            val defaultInputFile = specFile.canonicalFile.parentFile
                .resolve("${specFile.nameWithoutExtension}_input.json").canonicalPath
            // The ARAZZO_INPUT_FILE flag, when set, replaces the default path entirely.
            val inputFileValue = Flags.getStringValue(INPUT_FILE_ENV_VALUE) ?: defaultInputFile
            val inputFile = File(inputFileValue)

            if (inputFile.exists().not()) throw ContractException("Input file not found at ${inputFile.absolutePath}")
            val workflows = spec.toWorkflows()
            val contracts = WorkflowGraph(workflows.workflows).contracts()
            val inputsTests = InputsTests(contracts, inputFile)
            // The callback runs once per test. The record feeds hook notification right away and the
            // results list for the later report.
            return inputsTests.runTests { inputContext, executionResult, summary ->
                val arazzoResult = ArazzoTestResultRecord(inputContext, executionResult, summary)
                WorkflowTestHookRegistry.onEach { it.onExecute(arazzoResult.toHookTestRecord()) }
                results.add(arazzoResult)
            }
        }

        @JvmStatic
        fun report() {
            try {
                val workflows = lastSpec.toWorkflows()
                CoverageReporter(
                    spec = lastSpec,
                    workflows = workflows,
                    config = config ?: RalraroConfig(),
                    results = results,
                    startTime = startTime,
                    endTime = System.currentTimeMillis()
                ).generateReports()
            } finally {
                // The finally block ensures hooks get onEnd even when report generation throws.
                WorkflowTestHookRegistry.onEach { it.onEnd() }
            }
        }

        private fun loadConfig(): RalraroConfig? {
            return try {
                loadRalraroConfig(configFileName)
            } catch (e: ContractException) {
                logger.log(exceptionCauseMessage(e))
                null
            } catch (e: Throwable) {
                exitWithMessage(exceptionCauseMessage(e))
            }
        }
    }

    private fun resolveContractPath(): String {
        val sysProp = System.getProperty("contractPaths")

        // The contractPaths property takes priority. For "a.yaml,b.arazzo.yaml" it picks
        // b.arazzo.yaml. If the property is set but nothing matches, this throws instead of
        // falling back to the config.
        if (sysProp != null) {
            return sysProp.split(",").firstOrNull {
                it.endsWith("arazzo.yaml") || it.endsWith("arazzo.json") || it.endsWith("arazzo.yml")
            } ?: throw ContractException(
                "None of the contract paths contain *.arazzo.yaml, *.arazzo.json or *.arazzo.yml"
            )
        }

        // Without the property, the first test contract in the Ralraro config whose path ends
        // with an arazzo suffix is used.
        val firstContractFile = contractFilePathsFrom(configFileName, ".ralraro") { source ->
            source.testContracts.filter {
                it.path.endsWith("arazzo.yaml") || it.path.endsWith("arazzo.json") || it.path.endsWith("arazzo.yml")
            }
        }.map { it.path }.firstOrNull()

        if (firstContractFile != null) {
            return firstContractFile
        }

        throw ContractException("None of the tests contain *.arazzo.yaml, *.arazzo.json or *.arazzo.yml")
    }
}
