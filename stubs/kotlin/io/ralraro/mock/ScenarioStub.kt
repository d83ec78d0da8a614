// Stand-in for the io.ralraro.mock library (not available): one example exchange, printed to and read back from JSON.
package io.ralraro.mock

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.NoBodyValue
import io.ralraro.core.pattern.parsedValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

/**
 * A request and the response to give for it. A partial example wraps its exchange in [partial]:
 * only the parts it names have to match.
 */
data class ScenarioStub(
    val request: HttpRequest = HttpRequest(),
    val response: HttpResponse = HttpResponse(),
    val partial: ScenarioStub? = null
) {
    /**
     * {"http-request": {...}, "http-response": {...}}, or {"partial": {...}} around that.
     */
    fun toJSON(): JSONObjectValue = partial?.let { JSONObjectValue(mapOf(PARTIAL to it.toJSON())) }
        ?: JSONObjectValue(mapOf(REQUEST to requestToJSON(request), RESPONSE to responseToJSON(response)))

    /**
     * The exchange to serve, whether it is held directly or as a partial example.
     */
    fun exchange(): ScenarioStub = partial ?: this

    companion object {
        private const val PARTIAL = "partial"
        private const val REQUEST = "http-request"
        private const val RESPONSE = "http-response"

        fun parse(json: String): ScenarioStub = fromJSON(parsedValue(json) as JSONObjectValue)

        fun fromJSON(json: JSONObjectValue): ScenarioStub {
            val data = json.jsonObject
            (data[PARTIAL] as? JSONObjectValue)?.let { return ScenarioStub(partial = fromJSON(it)) }
            val request = (data[REQUEST] as? JSONObjectValue)?.jsonObject.orEmpty()
            val response = (data[RESPONSE] as? JSONObjectValue)?.jsonObject.orEmpty()
            return ScenarioStub(
                request = HttpRequest(
                    method = request["method"]?.toStringLiteral(),
                    path = request["path"]?.toStringLiteral(),
                    headers = stringMap(request["headers"]),
                    queryParams = stringMap(request["query"]),
                    body = request["body"] ?: NoBodyValue
                ),
                response = HttpResponse(
                    status = response["status"]?.toStringLiteral()?.toInt() ?: 0,
                    headers = stringMap(response["headers"]),
                    body = response["body"] ?: NoBodyValue
                )
            )
        }

        private fun requestToJSON(request: HttpRequest): JSONObjectValue = JSONObjectValue(
            listOfNotNull(
                request.method?.let { "method" to StringValue(it) },
                request.path?.let { "path" to StringValue(it) },
                request.queryParams.takeIf { it.isNotEmpty() }?.let { "query" to jsonMap(it) },
                request.headers.takeIf { it.isNotEmpty() }?.let { "headers" to jsonMap(it) },
                request.body.takeIf { it != NoBodyValue }?.let { "body" to it }
            ).toMap()
        )

        private fun responseToJSON(response: HttpResponse): JSONObjectValue = JSONObjectValue(
            listOfNotNull(
                "status" to NumberValue(response.status),
                response.headers.takeIf { it.isNotEmpty() }?.let { "headers" to jsonMap(it) },
                response.body.takeIf { it != NoBodyValue }?.let { "body" to it }
            ).toMap()
        )

        private fun jsonMap(map: Map<String, String>): JSONObjectValue = JSONObjectValue(map.mapValues { StringValue(it.value) })

        private fun stringMap(value: Value?): Map<String, String> =
            (value as? JSONObjectValue)?.jsonObject.orEmpty().mapValues { it.value.toStringLiteral() }
    }
}
