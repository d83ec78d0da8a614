/*
 * Builds an example stub step by step: each with method returns a copy wrapping an updated stub,
 * and applyAll folds a map of values through any of them. toStub then adds Content-Type headers
 * from the scenario, sets method and status, and fills body placeholders before wrapping the
 * result as a new stub.
 */
package io.ralraro.arazzo.internal.example

import io.ralraro.arazzo.internal.walk.ValueMapper
import io.ralraro.core.Scenario
import io.ralraro.core.log.logger
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.mock.ScenarioStub

/**
 * Example data that is filled in piece by piece and then turned
 * into a [ScenarioStub] for a [Scenario].
 */
data class PartialExampleData(
    private val scenarioStub: ScenarioStub = ScenarioStub()
) {
    /**
     * Header values are stored in their string literal form, as are query parameters and response
     * headers.
     */
    fun withHeader(name: String, value: Value): PartialExampleData {
        return copy(scenarioStub = scenarioStub.copy(request = scenarioStub.request.updateHeader(name, value.toStringLiteral())))
    }

    fun withQueryParam(name: String, value: Value): PartialExampleData {
        return copy(scenarioStub = scenarioStub.copy(request = scenarioStub.request.updateQueryParam(name, value.toStringLiteral())))
    }

    fun withPath(path: String): PartialExampleData {
        return copy(scenarioStub = scenarioStub.copy(request = scenarioStub.request.updatePath(path)))
    }

    fun withBody(body: Value): PartialExampleData {
        return copy(scenarioStub = scenarioStub.copy(request = scenarioStub.request.updateBody(body)))
    }

    fun withResponseHeader(name: String, value: Value): PartialExampleData {
        return copy(scenarioStub = scenarioStub.copy(response = scenarioStub.response.withHeader(name, value.toStringLiteral())))
    }

    fun withResponseBody(body: Value): PartialExampleData {
        return copy(scenarioStub = scenarioStub.copy(response = scenarioStub.response.updateBody(body)))
    }

    fun applyAll(values: Map<String, Value>, transform: (PartialExampleData, Map.Entry<String, Value>) -> PartialExampleData): PartialExampleData {
        // Entries are applied in map iteration order, e.g. {a, b} gives transform(transform(this,
        // a), b); an empty map returns this unchanged.
        return values.entries.fold(this) { accumulated, currentEntry -> transform(accumulated, currentEntry) }
    }

    fun toStub(scenario: Scenario): ScenarioStub {
        // A Content-Type header is added only when the scenario declares one; the response step
        // builds on this result so both headers survive.
        val withRequestType = scenario.requestContentType?.let { withHeader("Content-Type", StringValue(it)) } ?: this
        val withContentTypes = scenario.responseContentType()?.let { withRequestType.withResponseHeader("Content-Type", StringValue(it)) } ?: withRequestType

        // Method and status always come from the scenario, replacing any set earlier.
        return ScenarioStub(
            partial = withContentTypes.scenarioStub.copy(
                request = withContentTypes.scenarioStub.request.copy(method = scenario.method),
                response = withContentTypes.scenarioStub.response.copy(
                    status = scenario.status,
                    body = valueMapper.resolve(withContentTypes.body)
                )
            )
        )
    }

    val body: Value = scenarioStub.response.body

    companion object {
        /**
         * The callback logs the value at debug level and returns the same "(anyvalue)" string that
         * generateValue uses for non-container patterns.
         */
        private val valueMapper = ValueMapper {
            logger.debug("Filling $it with anyvalue")
            StringValue("(anyvalue)")
        }
    }
}
