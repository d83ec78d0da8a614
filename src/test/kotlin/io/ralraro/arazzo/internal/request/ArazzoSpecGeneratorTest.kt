/*
 * Behind the licence check: each step of a partial copy of the README example, whose new pet has
 * two fields, is extrapolated, last step first, as the generator does once the check lets a step
 * through.
 */
package io.ralraro.arazzo.internal.request

import com.apiflows.model.OpenAPIWorkflow
import com.apiflows.model.Step
import io.ralraro.conversions.BasicAuthSecurityScheme
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class ArazzoSpecGeneratorTest {
    @TempDir
    lateinit var dir: File

    /**
     * The cast to T is unchecked, so a wrong type fails only where the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> ArazzoSpecGenerator.field(name: String): T =
        ArazzoSpecGenerator::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    @Test
    fun `steps get their inputs, and a later step reads an earlier step's output`() {
        File("examples").copyRecursively(dir)
        val spec = dir.resolve("pets.arazzo.yaml")
        // The path parameter is named as the created pet's id, so the output can meet it.
        dir.resolve("pets.openapi.yaml").apply {
            // Every petId becomes id, and tag becomes a second required field of the new pet; the
            // second replace needs the schema text to match exactly.
            writeText(readText().replace("petId", "id").replace("required: [name]\n      properties:\n", "required: [name, tag]\n      properties:\n        tag:\n          type: string\n"))
        }
        // Two bare steps with no parameters, body, outputs or criteria replace the rest, so
        // everything asserted below comes from extrapolation.
        spec.writeText(spec.readText().substringBefore("    inputs:") + """    steps:
      - stepId: createPet
        operationId: ${'$'}sourceDescriptions.pets.createPet
      - stepId: getPet
        operationId: ${'$'}sourceDescriptions.pets.getPet
""")
        val generator = ArazzoSpecGenerator(spec)
        val extrapolate = ArazzoSpecGenerator::class.java.getDeclaredMethod("extrapolateStep", Step::class.java, StepContext::class.java).apply { isAccessible = true }
        val workflow = generator.field<OpenAPIWorkflow>("openApiWorkflow").workflows.single()
        // Reversed, getPet is handled first, so its need for id is already in the context when
        // createPet is reached and can become createPet's output.
        val context = workflow.steps.reversed().fold(StepContext(generator.field<Resolver>("resolver"))) { acc, step -> extrapolate.invoke(generator, step, acc) as StepContext }
        assertEquals(setOf("name", "tag"), context.inputs("\$inputs").keys)
        val (create, get) = workflow.steps
        // The steps are read after the fold, so these checks see what extrapolation wrote into
        // them.
        assertEquals(mapOf("name" to "\$inputs.name", "tag" to "\$inputs.tag"), create.requestBody?.payload)
        assertEquals(null, get.requestBody)
        assertEquals(mapOf("id" to "\$response.body.id"), create.outputs)
        assertEquals(listOf("id" to "\$steps.createPet.outputs.id"), get.parameters.map { it.name to it.value })
        // One criterion per step, on its operation's success status: 201 for the create, 200 for
        // the find.
        assertEquals(listOf("\$statusCode == 201", "\$statusCode == 200"), workflow.steps.map { it.successCriteria.single().condition })
    }

    @Test
    fun `a spec without workflows gives empty inputs, and a free-form object keeps its schema`() {
        File("examples").copyRecursively(dir)
        // The appended lines land among the component schemas only because the file ends inside
        // them.
        dir.resolve("pets.openapi.yaml").apply { writeText(readText() + "    Meta:\n      type: object\n") }
        val spec = dir.resolve("pets.arazzo.yaml").apply { writeText(readText().substringBefore("workflows:") + "workflows: []\n") }
        val generator = ArazzoSpecGenerator(spec)
        // With no workflows, the inputs half of the result is an empty object.
        assertEquals(JSONObjectValue(), generator.generate().second)
        val collect = ArazzoSpecGenerator::class.java.getDeclaredMethod("collectTypeAliases", Pattern::class.java, Set::class.java).apply { isAccessible = true }
        // The alias is found inside an object's deferred property, starting from an empty set.
        assertEquals(setOf("(Meta)"), collect.invoke(generator, JSONObjectPattern(mapOf("meta" to DeferredPattern("(Meta)"))), emptySet<String>()))
    }

    @Test
    fun `a basic credential in base64 fits the Authorization input`() {
        val authorization = ParameterPattern.create(BasicAuthSecurityScheme())
        // A Basic prefix with a base64 token fits the pattern made for a basic scheme.
        assertTrue(authorization.matches(StringValue("Basic dXNlcjpwYXNzd29yZA=="), Resolver()).isSuccess())
    }
}
