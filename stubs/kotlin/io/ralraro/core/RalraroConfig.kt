// Stand-in for the io.ralraro.core library (not available): the config file (ralraro.yaml / .yml / .json) read with Jackson.
package io.ralraro.core

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonValue
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.core.config.v3.Consumes
import io.ralraro.core.pattern.ContractException
import java.io.File

private val configFileNames = listOf("ralraro.yaml", "ralraro.yml", "ralraro.json")

/**
 * The config file in the working directory: the first of ralraro.yaml, ralraro.yml and
 * ralraro.json that exists, else ralraro.yaml.
 */
val configFileName: String
    get() = configFileNames.firstOrNull { File(it).exists() } ?: configFileNames.first()

class SourceProvider private constructor(private val name: String) {
    @JsonValue
    fun name(): String = name

    override fun toString(): String = name

    companion object {
        val git = SourceProvider("git")
        val filesystem = SourceProvider("filesystem")

        @JvmStatic
        @JsonCreator
        fun from(name: String): SourceProvider = listOf(git, filesystem).firstOrNull { it.name == name }
            ?: throw ContractException("Unknown source provider: $name")
    }
}

data class SourceEntry(val path: String)

/**
 * Where contracts come from: the ones tested against (`provides`, also read as `test`) and the
 * ones stubbed (`consumes`).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Source(
    val provider: SourceProvider = SourceProvider.filesystem,
    val repository: String? = null,
    val branch: String? = null,
    val directory: String? = null,
    val provides: List<String>? = null,
    val test: List<String>? = null,
    val consumes: List<Consumes>? = null
) {
    @get:JsonIgnore
    val testContracts: List<SourceEntry>
        get() = (provides.orEmpty() + test.orEmpty()).map { SourceEntry(it) }
}

@JsonIgnoreProperties(ignoreUnknown = true)
data class RalraroConfig(
    val version: Int? = null,
    val sources: List<Source> = emptyList()
)

/**
 * A missing file gives a ContractException; the format is YAML unless the name ends with .json.
 */
fun loadRalraroConfig(configFilePath: String): RalraroConfig {
    val file = File(configFilePath)
    if (!file.exists()) throw ContractException("Could not find the config file at ${file.absolutePath}")
    val mapper = if (file.extension == "json") ObjectMapper() else ObjectMapper(YAMLFactory())
    return mapper.registerKotlinModule()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .readValue(file, RalraroConfig::class.java)
}

/**
 * How a report is written, and what a run must reach to pass.
 */
data class ReportFormatter(val types: List<String> = listOf("text"), val layout: Map<String, Any> = emptyMap())

data class SuccessCriteria(
    val minThresholdPercentage: Int = 0,
    val maxMissedEndpointsInSpec: Int = 0,
    val enforce: Boolean = false
)
