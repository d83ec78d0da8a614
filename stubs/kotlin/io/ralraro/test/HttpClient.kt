// Stand-in for the io.ralraro.test library (not available): sends requests over HTTP with java.net.http.
package io.ralraro.test

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.NoBodyValue
import io.ralraro.core.pattern.parsedValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import java.io.Closeable
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse.BodyHandlers
import java.util.concurrent.Executors
import java.net.http.HttpClient as JavaHttpClient
import java.net.http.HttpRequest as JavaHttpRequest

class HttpClient(private val baseUrl: String) : TestExecutor, Closeable {
    private val executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
    private val client = JavaHttpClient.newBuilder().version(JavaHttpClient.Version.HTTP_1_1).executor(executor).build()

    override fun execute(request: HttpRequest): HttpResponse {
        val query = request.queryParams.entries.joinToString("&") { (name, value) ->
            "${encode(name)}=${encode(value)}"
        }
        val uri = URI(baseUrl.trimEnd('/') + (request.path ?: "/") + if (query.isEmpty()) "" else "?$query")
        val body = request.body
        val headers = request.headers.filterKeys { it.lowercase() !in restrictedHeaders }.let {
            if ((body is JSONObjectValue || body is JSONArrayValue) && it.keys.none { key -> key.equals("Content-Type", true) })
                it + ("Content-Type" to "application/json")
            else it
        }
        val publisher = if (body == NoBodyValue) BodyPublishers.noBody() else BodyPublishers.ofString(body.toStringLiteral())
        val javaRequest = JavaHttpRequest.newBuilder(uri)
            .method((request.method ?: "GET").uppercase(), publisher)
            .apply { headers.forEach { (name, value) -> header(name, value) } }
            .build()

        val response = client.send(javaRequest, BodyHandlers.ofString())
        val text = response.body()
        return HttpResponse(
            status = response.statusCode(),
            headers = response.headers().map().filterKeys { it != ":status" }.mapValues { it.value.joinToString(",") },
            body = if (text.isEmpty()) NoBodyValue else parsedValue(text)
        )
    }

    override fun close() {
        executor.shutdownNow()
    }

    private fun encode(text: String): String = URLEncoder.encode(text, Charsets.UTF_8)

    companion object {
        private val restrictedHeaders = setOf("connection", "content-length", "expect", "host", "upgrade")
    }
}
