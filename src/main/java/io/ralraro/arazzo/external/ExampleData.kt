/*
 * Bundles a generated feature, its stub and their base URL.
 */
package io.ralraro.arazzo.external

import io.ralraro.core.Feature
import io.ralraro.mock.ScenarioStub

data class ExampleData(
    val feature: Feature,
    val scenarioStub: ScenarioStub,
    val baseUrl: String
)
