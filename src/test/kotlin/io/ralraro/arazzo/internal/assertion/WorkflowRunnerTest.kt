/*
 * Behind the licence check: the README example's workflow run step by step against a small HTTP
 * server on this machine, named by ARAZZO_HOST and ARAZZO_PORT as the test command sets them.
 */
package io.ralraro.arazzo.internal.assertion

import com.sun.net.httpserver.HttpServer
import io.ralraro.arazzo.internal.model.ArazzoSpec
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.test.HttpClient
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.InetSocketAddress

class WorkflowRunnerTest {
    @TempDir
    lateinit var dir: File

    /**
     * Entries read method, URI and whitespace-free body; trim drops the space a bodiless GET
     * leaves, giving "GET /pets/7".
     */
    private val requests = mutableListOf<String>()

    /** Creates pet 7 with the name it is sent, and finds pet 7 with the given status. */
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        // The body loses its whitespace before the name is matched, so the echoed name loses inner
        // spaces too, and a POST without a name echoes null.
        createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString().filterNot { it.isWhitespace() }
            requests.add("${exchange.requestMethod} ${exchange.requestURI} $body".trim())
            // Non-POST requests take a queued status first, then findStatus, so each queued status
            // affects exactly one request.
            val (status, answer) = when (exchange.requestMethod) {
                "POST" -> 201 to """{"id": 7, "name": ${Regex("\"name\"\\s*:\\s*(\"[^\"]*\")").find(body)?.groupValues?.get(1)}}"""
                else -> (findStatuses.removeFirstOrNull() ?: findStatus) to """{"id": 7, "name": "Rex"}"""
            }
            exchange.responseHeaders.add("Content-Type", "application/json")
            // A length of 0 sends the body chunked, so its size need not be known here.
            exchange.sendResponseHeaders(status, 0)
            exchange.responseBody.use { it.write(answer.toByteArray()) }
        }
        start()
    }
    /**
     * Initialised only after server is built and started, but read solely by the handler, which
     * runs on requests made once construction is done.
     */
    private var findStatus = 200
    private val findStatuses = ArrayDeque<Int>()

    @AfterEach
    fun stop() {
        // Clearing the properties keeps this test's port from reaching later tests.
        server.stop(0)
        listOf("ARAZZO_HOST", "ARAZZO_PORT").forEach(System::clearProperty)
    }

    private fun run(edit: (String) -> String = { it }): List<ExecutionResult> {
        // copyRecursively does not overwrite, so run works once per test, in that test's fresh
        // directory.
        File("examples").copyRecursively(dir)
        // replace changes nothing when its target text is missing, so an edit whose indentation
        // does not match shows up only as failed assertions.
        dir.resolve("pets.arazzo.yaml").apply { writeText(edit(readText())) }
        System.setProperty("ARAZZO_HOST", "localhost")
        // Set before the spec is loaded and its base URL taken.
        System.setProperty("ARAZZO_PORT", server.address.port.toString())
        val workflows = ArazzoSpec.loader.loadValidated(dir.resolve("pets.arazzo.yaml")).toWorkflows().workflows
        val context = ExecutionContext.create(mapOf("name" to StringValue("Rex")))
        return HttpClient(workflows.first().steps.first().apiInformation.baseUrl).use {
            WorkflowRunner(workflows, context = context, settings = InputContext("DEFAULT")).execute(it)
        }
    }

    @Test
    fun `the second step is sent the first step's output and both pass their criteria`() {
        val results = run()
        // The GET path carries 7, the id from the POST answer.
        assertEquals(listOf("POST /pets {\"name\":\"Rex\"}", "GET /pets/7"), requests)
        assertTrue(results.all { it.result.isSuccess() }, results.joinToString { it.result.reportString() })
    }

    @Test
    fun `an input context names the step, action and expectation it asserts, in any case`() {
        // The key getPet.again.fail splits at its dots into step, action and expectation, and
        // lower-case fail still gives Expectation.FAIL.
        val inputs = WorkflowInputs(mapOf("createAndFetchPet" to JSONObjectValue(mapOf("getPet.again.fail" to JSONObjectValue(mapOf("name" to StringValue("Rex")))))))
        assertEquals(InputAssert("createAndFetchPet", "getPet", "again", Expectation.FAIL), inputs.contextsFor("createAndFetchPet").single().assertion)
    }

    @Test
    fun `a failing criterion is reported with its step`() {
        // Every GET gets 404, so only getPet's status criterion fails.
        findStatus = 404
        val failed = run().last()
        assertTrue("STEP.getPet" in failed.result.reportString(), failed.result.reportString())
        assertEquals(listOf("\$statusCode == 200" to false), failed.criteriaResults.map { it.criteria.condition to it.satisfied })
    }

    @Test
    fun `a step whose criteria fail is retried as its failure action says`() {
        // Only the first GET gets 404; the retry gets findStatus, 200.
        findStatuses.add(404)
        // Inserts a retry action named again, with no wait and a limit of two, before the text
        // that starts the outputs holding petName.
        val results = run { it.replace("    outputs:\n      petName", "        onFailure:\n          - name: again\n            type: retry\n            retryAfter: 0\n            retryLimit: 2\n    outputs:\n      petName") }
        assertEquals(listOf("GET /pets/7", "GET /pets/7"), requests.drop(1))
        // Each attempt is its own result, and the retry stops after its first success.
        assertEquals(listOf(true, false, true), results.map { it.result.isSuccess() })
    }

    @Test
    fun `a success action that ends the workflow leaves the later steps unsent`() {
        val results = run { it.replace("        outputs:\n          petId", "        onSuccess:\n          - name: stop\n            type: end\n        outputs:\n          petId") }
        assertEquals(listOf("POST"), requests.map { it.substringBefore(" ") })
        assertEquals(listOf("createPet"), results.map { it.step.stepId })
    }
}
