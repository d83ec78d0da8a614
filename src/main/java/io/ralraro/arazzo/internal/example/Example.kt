package io.ralraro.arazzo.internal.example

import io.ralraro.core.Feature
import io.ralraro.mock.ScenarioStub
import java.io.File

/**
 * An example stub together with the spec file and feature it belongs to.
 */
data class Example(
    val content: ScenarioStub,
    val specFile: File,
    val feature: Feature,
    val baseUrl: String,
    val name: String
)
