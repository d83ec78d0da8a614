/*
 * Picocli subcommand that generates example JSON files from an Arazzo spec and an input file. call
 * delegates to execute, which first checks that both files exist. It then runs ExampleGenerator
 * and writes each workflow output as <name>.json into a <spec>_examples directory beside that
 * output's own spec file. Any thrown error is logged and reported as exit code 1.
 */
package io.ralraro.arazzo.internal.cli

import io.ralraro.arazzo.internal.example.ExampleGenerator
import io.ralraro.arazzo.internal.model.isRateLimited
import io.ralraro.core.log.consoleLog
import io.ralraro.core.utilities.exceptionCauseMessage
import java.io.File
import java.util.concurrent.Callable
import picocli.CommandLine.Command
import picocli.CommandLine.Option

@Command(
    name = "examples",
    versionProvider = ArazzoVersionProvider::class,
    mixinStandardHelpOptions = true,
    description = ["Generate examples from Arazzo specification"]
)
class ExamplesCommand : Callable<Int> {

    @Option(names = ["--spec-file"], required = true, description = ["Path to spec file"])
    lateinit var specFile: File

    @Option(names = ["--input"], required = false, description = ["Path to input file, defaults to <spec>_input.json"])
    var inputFile: File? = null

    fun execute(): Int {
        if (!specFile.exists()) {
            consoleLog("Arazzo Spec file not found at ${specFile.canonicalPath}")
            return ExitCode.FAILURE.code
        }

        // Without --input, a spec at api/flow.yaml resolves to api/flow_input.json.
        val resolvedInputFile = inputFile ?: specFile.resolveSibling(specFile.nameWithoutExtension + "_input.json")
        if (!resolvedInputFile.exists()) {
            consoleLog("Input file not found at ${resolvedInputFile.canonicalPath}")
            return ExitCode.FAILURE.code
        }

        return try {
            consoleLog("Generating Examples for Arazzo Spec at ${specFile.canonicalPath}")
            val generator = ExampleGenerator(specFile, resolvedInputFile)
            val outputs = generator.generateExamples()
            for (workflowOutput in outputs) {
                val exampleFileName = "${workflowOutput.name}.json"
                // Each output carries its own spec file, so outputs may land in different example
                // directories.
                val examplesDir = resolveExamplesDir(workflowOutput.specFile)
                consoleLog("Writing example to ${examplesDir.resolve(exampleFileName)}")
                // writeText replaces any existing example file with the same name.
                examplesDir.resolve(exampleFileName).writeText(workflowOutput.content.toJSON().toStringLiteral())
            }
            // A rate-limited run reported by isRateLimited still ends with exit code 1, even after
            // every file was written.
            if (!isRateLimited()) ExitCode.SUCCESS.code else ExitCode.FAILURE.code
        } catch (e: Throwable) {
            consoleLog(exceptionCauseMessage(e))
            ExitCode.FAILURE.code
        }
    }

    private fun resolveExamplesDir(specFile: File): File {
        // mkdirs creates any missing parents and runs again for each output.
        return specFile.resolveSibling(specFile.nameWithoutExtension + "_examples").also { it.mkdirs() }
    }

    override fun call(): Int = execute()
}
