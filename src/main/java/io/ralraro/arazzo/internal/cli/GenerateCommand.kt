/*
 * Turns a partial Arazzo spec into a full one on disk and then validates the result. execute
 * checks that the spec exists, picks an output directory and calls generateSpec. generateSpec runs
 * ArazzoSpecGenerator, rewrites relative source URLs for the new location, and writes the YAML
 * plus a companion inputs JSON file. Only the YAML file is then passed to a ValidateCommand. Any
 * thrown error is logged and turned into the failure exit code.
 */
package io.ralraro.arazzo.internal.cli

import com.apiflows.model.OpenAPIWorkflow
import com.apiflows.model.Step
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator
import io.ralraro.arazzo.internal.request.ArazzoSpecGenerator
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.utilities.exceptionCauseMessage
import io.swagger.v3.oas.models.media.Schema
import picocli.CommandLine
import java.io.File
import java.net.URI
import java.util.concurrent.Callable

@CommandLine.Command(name = "generate", versionProvider = ArazzoVersionProvider::class, mixinStandardHelpOptions = true, description = ["Generate from an partial arazzo specification"])
class GenerateCommand: Callable<Int> {
    @CommandLine.Option(names = ["--spec-file"], required = true, description = ["Path to spec file"])
    lateinit var specFile: File

    @CommandLine.Option(names = ["--output", "-o"], required = false, description = ["Path to output directory, defaults to ./output"])
    var outputDir: File? = null

    @CommandLine.Option(names = ["--same-name"], required = false, description = ["Create the file with same name as minimal spec file"])
    var sameName: Boolean = false

    override fun call(): Int {
        return execute()
    }

    fun execute(): Int {
        if (!specFile.exists()) {
            consoleLog("Arazzo Spec file not found at " + specFile.canonicalPath)
            return ExitCode.FAILURE.code
        }

        // Without --output, the directory is output beside the spec file itself, not beside the
        // working directory; mkdirs leaves an existing directory as it is.
        val outDir = outputDir ?: specFile.canonicalFile.parentFile.resolve("output")
        outDir.mkdirs()

        return try {
            // The inputs file is written but not used further here; only the YAML goes to
            // validation, and its exit code becomes this command's.
            val (generatedSpecFile, _) = generateSpec(outDir, sameName)
            validateSpec(generatedSpecFile)
        } catch (e: Throwable) {
            consoleLog(exceptionCauseMessage(e))
            ExitCode.FAILURE.code
        }
    }

    fun generateSpec(outputDir: File, sameName: Boolean = false) : Pair<File, File> {
        val (workflow, inputs) = ArazzoSpecGenerator(specFile).generate()

        val mapper = createYamlMapper()
        val targetFile = resolveOutputFile(outputDir, sameName)
        // The target file must be known before rewriting, since relative URLs are computed from
        // its directory.
        val updatedSpec = rewriteSourceDescriptions(workflow, specFile, targetFile)

        consoleLog("Writing Generated Arazzo Spec to ${targetFile.canonicalPath}")
        // Every occurrence of the schemas reference prefix in the serialized text is swapped for
        // the inputs prefix, not only those inside $ref values.
        targetFile.writeText(mapper.writeValueAsString(updatedSpec).replace("#/components/schemas", "#/components/inputs"))

        // Named after the target and placed in the same directory: spec orders.arazzo.yaml without
        // --same-name gives orders.arazzo_generated.arazzo.yaml and
        // orders.arazzo_generated.arazzo_input.json, which matches MockCommand's default input
        // lookup.
        val inputsDestination = outputDir.resolve(targetFile.nameWithoutExtension + "_input.json")
        consoleLog("Writing inputs file to ${inputsDestination.canonicalPath}")
        inputsDestination.writeText(inputs.toStringLiteral())

        return Pair(targetFile, inputsDestination)
    }

    private fun resolveOutputFile(outputDir: File, sameName: Boolean): File {
        val outputFileName = if (sameName) {
            "${specFile.nameWithoutExtension}.yaml"
        } else {
            "${specFile.nameWithoutExtension}_generated.arazzo.yaml"
        }
        return outputDir.resolve(outputFileName)
    }

    // Relative source URLs are re-expressed relative to the generated file's directory
    private fun rewriteSourceDescriptions(workflow: OpenAPIWorkflow, specFile: File, destinationFile: File): OpenAPIWorkflow {
        val sourceSpecDir = specFile.canonicalFile.parentFile.toPath()
        val destinationDir = destinationFile.canonicalFile.parentFile.toPath()

        workflow.sourceDescriptions = workflow.sourceDescriptions.map { sourceDescription ->
            try {
                // Example: spec in /w, url api/petstore.yaml and output in /w/output give
                // /w/api/petstore.yaml and then ../api/petstore.yaml. URLs with a scheme are
                // absolute and kept as they are; only the URI path is used, so a query or fragment
                // is dropped.
                val sourceUri = URI(sourceDescription.url)
                if (sourceUri.isAbsolute) {
                    return@map sourceDescription
                }

                val absoluteSourcePath = sourceSpecDir.resolve(sourceUri.path).normalize()
                val relativeFromDestination = destinationDir.relativize(absoluteSourcePath)
                sourceDescription.url = relativeFromDestination.toString().replace(File.separatorChar, '/')
                sourceDescription
            } catch (e: Throwable) {
                sourceDescription
            }
        }

        return workflow
    }

    private fun validateSpec(file: File): Int {
        logger.log("Validating Generated Arazzo Spec...")
        logger.boundary()
        val validateCommand = ValidateCommand().also {
            it.specFile = file
            it.loopTest = false
        }

        return validateCommand.execute()
    }

    private fun createYamlMapper() : ObjectMapper {
        val factory = YAMLFactory().disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER)
        val mapper = ObjectMapper(factory)
        // NON_EMPTY drops null fields and empty collections and strings from the output; the
        // mix-ins hide some Schema properties and fix the order of Step fields.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY)
        mapper.addMixIn(Schema::class.java, SchemaMixin::class.java)
        mapper.addMixIn(Step::class.java, StepMixin::class.java)

        return mapper
    }
}
