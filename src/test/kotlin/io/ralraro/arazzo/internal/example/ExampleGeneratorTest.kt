/*
 * Behind the licence check: the README example's steps are turned into examples as the generator
 * does once the check lets a workflow through, and a stub serves them as the mock does, filling
 * what a partial example leaves open.
 */
package io.ralraro.arazzo.internal.example

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.arazzo.internal.assertion.WorkflowInputs
import io.ralraro.arazzo.internal.model.ArazzoStep
import io.ralraro.arazzo.internal.model.ArazzoWorkflow
import io.ralraro.arazzo.internal.model.ArazzoWorkflows
import io.ralraro.stub.HttpStub
import io.ralraro.stub.contractInfoToHttpExpectations
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

class ExampleGeneratorTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `the second request carries the first response's output, and a stub serves the examples`() {
        File("examples").copyRecursively(dir)
        // The found pet's response carries a trace header that the step stores as an output.
        dir.resolve("pets.openapi.yaml").apply { writeText(readText().replace("          description: Found\n", "          description: Found\n          headers:\n            X-Trace:\n              required: true\n              schema:\n                type: string\n")) }
        dir.resolve("pets.arazzo.yaml").apply { writeText(readText().replace("petName: \$response.body.name", "petName: \$response.body.name\n          trace: \$response.header.X-Trace")) }
        val generator = ExampleGenerator(dir.resolve("pets.arazzo.yaml"), dir.resolve("pets.arazzo_input.json"))
        val workflow = (ExampleGenerator::class.java.getDeclaredField("workflowSource").apply { isAccessible = true }.get(generator) as ArazzoWorkflows).workflows.single()
        val context = ExtendedContext(WorkflowInputs(dir.resolve("pets.arazzo_input.json")).contextsFor(workflow.workflowId).single())
        val generateStep = ExampleGenerator::class.java.getDeclaredMethod("generateStep", ArazzoStep::class.java, ArazzoWorkflow::class.java, ExtendedContext::class.java).apply { isAccessible = true }
        // Steps are folded in order, each one seeing the context the step before it left.
        @Suppress("UNCHECKED_CAST")
        val examples = workflow.steps.fold(context to emptyList<Example>()) { (current, done), step ->
            (generateStep.invoke(generator, step, workflow, current) as Pair<ExtendedContext, List<Example>>).let { (next, made) -> next to done + made }
        }.second

        val (create, get) = examples.map { it.content.toJSON().toStringLiteral() }
        val getResponse = ObjectMapper().readTree(get)["partial"]["http-response"]
        assertTrue(getResponse["headers"].has("X-Trace"), get)
        assertFalse(getResponse["body"].has("response"), get)
        val id = Regex("\"id\"\\s*:\\s*(\\d+)").find(create)!!.groupValues[1]
        assertEquals("/pets/$id", Regex("\"path\"\\s*:\\s*\"([^\"]+)\"").find(get)!!.groupValues[1])

        val urls = examples.associate { it.feature.path to "http://localhost:0" }
        val port = java.net.ServerSocket(0).use { it.localPort }
        HttpStub(
            features = examples.map { it.feature }.distinct(),
            httpStubs = contractInfoToHttpExpectations(examples.groupBy({ it.feature }, { it.content.toJSON().toStringLiteral() }).toList()),
            ralraroConfigPath = "",
            baseUrlMap = urls.mapValues { "http://localhost:$port" }
        ).use {
            val client = HttpClient.newHttpClient()
            fun fetch(path: String) = client.send(HttpRequest.newBuilder(URI("http://localhost:$port$path")).build(), HttpResponse.BodyHandlers.ofString())
            val served = fetch("/pets/$id")
            assertEquals(200, served.statusCode())
            // The partial example gives the pet's name; the stub generates the id it leaves out.
            val body = ObjectMapper().readTree(served.body())
            assertEquals(ObjectMapper().readTree(get)["partial"]["http-response"]["body"]["name"].textValue(), body.path("name").textValue())
            assertTrue(body.path("id").isInt)
            assertEquals(400, fetch("/pets/${id}0").statusCode())
        }
    }
}
