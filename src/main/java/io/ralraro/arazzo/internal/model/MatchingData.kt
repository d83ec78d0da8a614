/*
 * Groups an API's loaded OpenAPI data with its name and scenarios.
 */
package io.ralraro.arazzo.internal.model

import io.ralraro.core.Scenario

data class MatchingData(val apiData: OpenApiData, val apiName: String, val scenarios: List<Scenario>)
