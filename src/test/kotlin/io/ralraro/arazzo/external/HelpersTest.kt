/*
 * The library calls of Helpers.kt, run on a copy of the README's example: parsing, the Mermaid
 * chart, OpenAPI data, the flow round trip and the check of inputs against a workflow's schema.
 */
package io.ralraro.arazzo.external

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.arazzo.internal.model.ArazzoSpec
import io.ralraro.core.pattern.readValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class HelpersTest {
    @TempDir
    lateinit var dir: File

    /**
     * The expected parse of the example: one workflow with its two steps in order, checked against
     * the original spec and again after the flow round trip.
     */
    private val workflows = listOf(ParsedWorkflow("createAndFetchPet", listOf(ParsedStep("createPet"), ParsedStep("getPet"))))

    private fun example(): File {
        // Each test calls this once, into a fresh directory, so the default copy without overwrite
        // does not fail.
        File("examples").copyRecursively(dir)
        return dir.resolve("pets.arazzo.yaml")
    }

    /** An input document in the _input.json form, with the workflow's DEFAULT context. */
    private fun input(name: Value) =
        JSONObjectValue(mapOf("createAndFetchPet" to JSONObjectValue(mapOf("DEFAULT" to JSONObjectValue(mapOf("name" to name))))))

    @Test
    fun `the example parses into its workflow and steps, and its Mermaid chart names each step`() {
        val spec = example()
        assertEquals(workflows, parseArazzoFromFile(spec))
        val chart = generateSkeletonMermaid(spec)
        // Mermaid charts open with their diagram type, so the text must begin with "flowchart".
        assertTrue(chart.startsWith("flowchart"))
        listOf("createPet", "getPet").forEach { assertTrue(chart.contains(it), it) }
    }

    @Test
    fun `OpenAPI data gives each operation's path item and request media type`() {
        val data = getOpenApiData(example())
        // Keys are operation ids, one for each operation the example's steps use.
        assertEquals(setOf("createPet", "getPet"), data.keys)
        assertNotNull(data.getValue("createPet").pathItem?.post)
        // createPet's path item has a POST operation with a JSON request body; getPet's has a GET,
        // and its media type must be null.
        assertEquals("application/json", data.getValue("createPet").mediaTypeString)
        assertNotNull(data.getValue("getPet").pathItem?.get)
        assertNull(data.getValue("getPet").mediaTypeString)
    }

    @Test
    fun `a flow turns back into a spec with the same workflows, steps and inputs that loads`() {
        val spec = example()
        // The input file is read before anything else, because saveFlowToFile writes it again; the
        // check at the end compares the two.
        val originalInput = readValue(dir.resolve("pets.arazzo_input.json"))
        val flow = specificationToFlow(spec)
        // From content, the flow is the same but for the spec's path, which it leaves out.
        val fromContent = specificationToFlow(spec.readText(), originalInput, dir)
        // The removed text starts with a comma, so the arazzoSpec field is expected not to be the
        // first field of the flow's JSON.
        assertTrue(flow.replace(",\"arazzoSpec\":\"${spec.canonicalPath}\"", "") == fromContent)

        val converted = flowToSpecification(flow, dir)
        // The input carried through the flow must equal the file it came from.
        assertEquals(originalInput, converted.input)
        assertTrue(converted.specification.contains("createAndFetchPet"))

        val saved = saveFlowToFile(flow, dir)
        // Saving writes the spec back to the path it was read from, not to a new file.
        assertEquals(spec.canonicalFile, saved.canonicalFile)
        assertEquals(originalInput, readValue(dir.resolve("pets.arazzo_input.json")))
        // load throws when the saved spec cannot be loaded, so no assertion is needed for that
        // check.
        ArazzoSpec.loader.load(saved)
        assertEquals(workflows, parseArazzoFromFile(saved))
        // A number for name still fails, so the workflow's inputs schema survived the round trip.
        assertFalse(validateInputs(saved, input(NumberValue(3))).isSuccess())
    }

    @Test
    fun `a goto to a step of another workflow leads the flow to that workflow's step`() {
        val spec = example()
        // The goto is inserted before createPet's outputs and points at findPet in a second
        // workflow, fetchPet, which is appended at the end of the spec; ${'$'} keeps a literal
        // dollar sign in the raw string.
        spec.writeText(spec.readText().replace("        outputs:\n          petId", "        onSuccess:\n          - name: next\n            type: goto\n            workflowId: fetchPet\n            stepId: findPet\n        outputs:\n          petId") + """
  - workflowId: fetchPet
    steps:
      - stepId: findPet
        operationId: ${'$'}sourceDescriptions.pets.getPet
        parameters:
          - name: petId
            in: path
            value: 1
        successCriteria:
          - condition: ${'$'}statusCode == 200
""")
        // Action nodes are named "<workflow>-<step>-<action>", so the goto's True edge must lead
        // from createPet's next action to the node of findPet in fetchPet.
        val edges = ObjectMapper().readTree(specificationToFlow(spec))["edges"]
        assertEquals(listOf("fetchPet-findPet"), edges.filter { it["source"].asText() == "createAndFetchPet-createPet-next" && it["label"].asText() == "True" }.map { it["target"].asText() })
    }

    @Test
    fun `inputs are checked against the workflow's inputs schema`() {
        val spec = example()
        // A string name fits the schema; the number below does not, and the check must fail.
        assertTrue(validateInputs(spec, input(StringValue("Rex"))).isSuccess())
        val wrong = validateInputs(spec, input(NumberValue(3)))
        assertFalse(wrong.isSuccess())
        // The report names the key whose value is wrong.
        assertTrue("name" in wrong.reportString(), wrong.reportString())
    }
}
