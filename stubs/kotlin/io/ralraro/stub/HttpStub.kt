// Stand-in for the io.ralraro.stub library (not available): an HTTP stub server (JDK com.sun.net.httpserver) serving example exchanges.
// A partial example's response is laid over one generated from its operation's scenario, so what it leaves open is filled.
package io.ralraro.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.NoBodyValue
import io.ralraro.core.pattern.parsedValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.mock.ScenarioStub
import java.io.Closeable
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder

/**
 * One example of a feature, as the stub serves it.
 */
data class HttpStubData(val feature: Feature, val stub: ScenarioStub)

/**
 * Reads each feature's example texts (ScenarioStub JSON) into expectations, in the given order.
 */
fun contractInfoToHttpExpectations(contractInfo: List<Pair<Feature, List<String>>>): List<HttpStubData> =
    contractInfo.flatMap { (feature, examples) -> examples.map { HttpStubData(feature, ScenarioStub.parse(it)) } }

/**
 * Starts one server per distinct base URL of [baseUrlMap] (feature path to base URL), on that
 * URL's host and port. A request is answered with the response of the first expectation of a
 * feature served there whose request matches it, otherwise with 400 and why each one did not. A
 * full example's response is sent as it is. A partial one's is laid over a response generated from
 * the scenario of its feature with the request's method and path and the example's status:
 * "(anyvalue)" and the keys it leaves out get generated values, and the values it gives stay.
 */
class HttpStub(
    private val features: List<Feature>,
    private val httpStubs: List<HttpStubData>,
    private val ralraroConfigPath: String,
    private val baseUrlMap: Map<String, String>,
    private val logMessage: (String) -> Unit = ::println
) : Closeable {
    private val servers: List<Pair<String, HttpServer>> = baseUrlMap.values.distinct().map { baseUrl ->
        val uri = URI(baseUrl)
        val port = if (uri.port != -1) uri.port else if (uri.scheme == "https") 443 else 80
        val basePath = uri.path.orEmpty().trimEnd('/')
        val expectations = httpStubs.filter { baseUrlMap[it.feature.path] == baseUrl }
        baseUrl to HttpServer.create(InetSocketAddress(uri.host, port), 0).apply {
            createContext("/") { exchange -> try { respond(exchange, basePath, expectations) } finally { exchange.close() } }
            start()
        }
    }

    fun printStartupMessage() {
        if (servers.isEmpty()) logMessage("Stub server has no examples to serve")
        servers.forEach { (baseUrl, _) -> logMessage("Stub server is running on $baseUrl. Ctrl + C to stop.") }
    }

    override fun close() {
        servers.forEach { (_, server) -> server.stop(0) }
    }

    private fun respond(exchange: HttpExchange, basePath: String, expectations: List<HttpStubData>) {
        val request = readRequest(exchange, basePath)
        logMessage("Stub request: ${request.method} ${request.path}")
        val mismatches = mutableListOf<String>()
        val match = expectations.firstOrNull { expectation ->
            val errors = mismatches(expectation.stub.exchange().request, request)
            if (errors.isNotEmpty()) mismatches.add("Example for ${expectation.feature.path}:\n  " + errors.joinToString("\n  "))
            errors.isEmpty()
        }
        if (match == null) {
            val report = if (mismatches.isEmpty()) "No example matches ${request.method} ${request.path}" else mismatches.joinToString("\n\n")
            return send(exchange, 400, mapOf("Content-Type" to "text/plain"), report)
        }
        val response = match.stub.exchange().response.let { if (match.stub.partial != null) filled(it, match.feature, request) else it }
        val body = response.body
        val headers = if ((body is JSONObjectValue || body is JSONArrayValue) && response.headers.keys.none { it.equals("Content-Type", true) })
            response.headers + ("Content-Type" to "application/json") else response.headers
        send(exchange, response.status, headers, if (body == NoBodyValue) "" else body.toStringLiteral())
    }

    private fun filled(response: HttpResponse, feature: Feature, request: HttpRequest): HttpResponse {
        val scenario = feature.scenarios.firstOrNull {
            it.method.equals(request.method, true) && it.status == response.status &&
                it.httpRequestPattern.httpPathPattern?.matches(request.path ?: "/", it.resolver)?.isSuccess() != false
        } ?: return response
        val generated = scenario.generateHttpResponse()
        return response.copy(headers = generated.headers + response.headers, body = laidOver(response.body, generated.body))
    }

    private fun laidOver(given: Value, generated: Value): Value = when {
        given == NoBodyValue || given is StringValue && given.string == "(anyvalue)" -> generated
        given is JSONObjectValue && generated is JSONObjectValue ->
            JSONObjectValue(generated.jsonObject + given.jsonObject.mapValues { (key, value) -> generated.jsonObject[key]?.let { laidOver(value, it) } ?: value })
        given is JSONArrayValue && generated is JSONArrayValue ->
            JSONArrayValue(given.list.mapIndexed { index, item -> (generated.list.getOrNull(index) ?: generated.list.firstOrNull())?.let { laidOver(item, it) } ?: item })
        else -> given
    }

    private fun readRequest(exchange: HttpExchange, basePath: String): HttpRequest {
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate { pair ->
            pair.split("=", limit = 2).map { URLDecoder.decode(it, Charsets.UTF_8) }.let { it[0] to it.getOrElse(1) { "" } }
        }
        return HttpRequest(
            method = exchange.requestMethod,
            path = exchange.requestURI.path.removePrefix(basePath).ifEmpty { "/" },
            headers = exchange.requestHeaders.mapValues { it.value.joinToString(",") },
            queryParams = query,
            body = if (text.isBlank()) NoBodyValue else parsedValue(text)
        )
    }

    private fun send(exchange: HttpExchange, status: Int, headers: Map<String, String>, body: String) {
        val bytes = body.toByteArray()
        headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    /**
     * The example names what must match: its method and path, each query parameter and header it
     * has (headers by name in any case, media types without parameters), and its body, where
     * objects need the example's keys and "(anyvalue)" takes any value.
     */
    private fun mismatches(expected: HttpRequest, actual: HttpRequest): List<String> {
        val headers = actual.headers.mapKeys { it.key.lowercase() }
        return listOfNotNull(
            expected.method?.takeUnless { it.equals(actual.method, true) }?.let { "method: expected $it, actual ${actual.method}" },
            expected.path?.takeUnless { it.trimEnd('/') == actual.path?.trimEnd('/') }?.let { "path: expected $it, actual ${actual.path}" }
        ) + expected.queryParams.mapNotNull { (name, value) ->
            "query parameter $name: expected $value, actual ${actual.queryParams[name]}".takeIf { actual.queryParams[name] != value }
        } + expected.headers.mapNotNull { (name, value) ->
            val actualValue = headers[name.lowercase()]
            val same = if (name.equals("Content-Type", true)) actualValue?.substringBefore(";")?.trim() == value.substringBefore(";").trim() else actualValue == value
            "header $name: expected $value, actual $actualValue".takeIf { !same }
        } + (if (expected.body == NoBodyValue) emptyList() else bodyMismatches(expected.body, actual.body, "body"))
    }

    private fun bodyMismatches(expected: Value, actual: Value, path: String): List<String> = when {
        expected is StringValue && expected.string == "(anyvalue)" -> emptyList()
        expected is JSONObjectValue -> (actual as? JSONObjectValue)?.let { actualObject ->
            expected.jsonObject.flatMap { (key, value) ->
                actualObject.jsonObject[key]?.let { bodyMismatches(value, it, "$path.$key") } ?: listOf("$path.$key: missing")
            }
        } ?: listOf("$path: expected an object, actual ${actual.toStringLiteral()}")
        expected is JSONArrayValue -> (actual as? JSONArrayValue)?.takeIf { it.list.size == expected.list.size }?.let { actualArray ->
            expected.list.zip(actualArray.list).flatMapIndexed { index, (e, a) -> bodyMismatches(e, a, "$path[$index]") }
        } ?: listOf("$path: expected ${expected.toStringLiteral()}, actual ${actual.toStringLiteral()}")
        expected.toStringLiteral() == actual.toStringLiteral() -> emptyList()
        else -> listOf("$path: expected ${expected.toStringLiteral()}, actual ${actual.toStringLiteral()}")
    }
}
