/*
 * The rules the jobs rest on: success criteria as a test run checks them against a response,
 * conditions compiled into filters that pick scenarios by status, and the checks a spec must pass
 * before examples, mocks and loop tests are built from it.
 */
package io.ralraro.arazzo.internal

import io.ralraro.arazzo.internal.condition.CriteriaCompiler
import io.ralraro.arazzo.internal.condition.predicates.Criteria as Candidates
import io.ralraro.arazzo.internal.condition.predicates.CriteriaGroup
import io.ralraro.arazzo.internal.dispatch.PathResolver
import io.ralraro.arazzo.internal.model.ArazzoSpec
import io.ralraro.arazzo.internal.model.Criteria
import io.ralraro.arazzo.internal.model.CriteriaType
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.NumberPattern
import io.ralraro.core.pattern.StringPattern
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class RulesTest {
    @TempDir
    lateinit var dir: File

    /**
     * The shape the criteria read: "$statusCode" names the top-level status, and
     * "$response.body.name" walks the nested maps down to "Rex".
     */
    private val response = mapOf(
        "statusCode" to 201,
        "response" to mapOf("body" to mapOf("id" to 7, "name" to "Rex"), "headers" to emptyMap<String, Any>())
    )

    /**
     * The context defaults to null, which SIMPLE conditions accept but REGEX and JSON_PATH reject,
     * as the next test shows; the result is whether evaluate succeeded.
     */
    private fun holds(condition: String, type: CriteriaType = CriteriaType.SIMPLE, context: String? = null) =
        Criteria(condition, context, type).evaluate(response).isSuccess()

    @Test
    fun `success criteria are checked against the response`() {
        // The \$ stops Kotlin from reading the condition's variables as string templates; only the
        // name differs between this case and the next, so the && must check both sides.
        assertTrue(holds("\$statusCode == 201 && \$response.body.name == 'Rex'"))
        assertFalse(holds("\$statusCode == 201 && \$response.body.name == 'Max'"))
        // A field the response lacks reads as null instead of breaking the evaluation.
        assertTrue(holds("\$response.body.owner == null"))
        // For REGEX the context picks the value to test, "Rex" here, so "R.*" passes and "M.*"
        // fails.
        assertTrue(holds("R.*", CriteriaType.REGEX, "\$response.body.name"))
        assertFalse(holds("M.*", CriteriaType.REGEX, "\$response.body.name"))
        // For JSON_PATH the filter runs on the body the context names; only id 7 is present, so
        // the filter for 8 finds nothing and fails.
        assertTrue(holds("\$[?(@.id == 7)]", CriteriaType.JSON_PATH, "\$response.body"))
        assertFalse(holds("\$[?(@.id == 8)]", CriteriaType.JSON_PATH, "\$response.body"))
    }

    @Test
    fun `regex and jsonpath criteria need a context, and xpath is refused`() {
        assertThrows(ContractException::class.java) { holds("^R", CriteriaType.REGEX) }
        assertThrows(ContractException::class.java) { holds("\$.id", CriteriaType.JSON_PATH) }
        // XPATH is refused even when a context is given.
        assertThrows(ContractException::class.java) { holds("/id", CriteriaType.XPATH, "\$response.body") }
    }

    /**
     * The compiled filter, negated when asked, is the only member of an AND group; matchingValues
     * keeps those of the candidate statuses 200, 404 and 500 that pass, and strict candidates keep
     * to the literal's type.
     */
    private fun statusesPassing(condition: String, negated: Boolean = false): List<Any>? {
        val filter = CriteriaCompiler().compile(Criteria(condition, null, CriteriaType.SIMPLE))
        val group = CriteriaGroup(listOf(if (negated) filter.negate() else filter), CriteriaGroup.Operator.AND)
        return group.matchingValues(mapOf("statusCode" to listOf(200, 404, 500)), Candidates(setOf("statusCode"), strict = true))["statusCode"]
    }

    @Test
    fun `conditions pick the statuses that pass them, and their negation the others`() {
        // Both sides of the || pass for their own status, so 200 and 404 are kept in candidate
        // order; the negation keeps only 500.
        assertEquals(listOf(200, 404), statusesPassing("\$statusCode == 200 || \$statusCode == 404"))
        assertEquals(listOf(500), statusesPassing("\$statusCode == 200 || \$statusCode == 404", negated = true))
        // Trace: >= 400 keeps 404 and 500, and !(== 500) drops 500, which leaves 404.
        assertEquals(listOf(404), statusesPassing("\$statusCode >= 400 && !(\$statusCode == 500)"))
        // Strict candidates keep to the literal's own type, so a string status matches none.
        assertEquals(emptyList<Any>(), statusesPassing("\$statusCode == '200'"))
    }

    @Test
    fun `conditions that are not a variable compared with a literal are refused`() {
        // In order: a literal compared with a literal, a bare variable, a variable compared with a
        // variable, and an unclosed parenthesis; each must throw when compiled, and the third
        // argument names the failing condition in the report.
        listOf("5 == 5", "\$statusCode", "\$statusCode == \$other", "(\$statusCode == 200").forEach { condition ->
            assertThrows(Exception::class.java, { CriteriaCompiler().compile(Criteria(condition, null, CriteriaType.SIMPLE)) }, condition)
        }
    }

    /**
     * The copy overwrites because one test calls this several times into the same directory; the
     * OpenAPI source is edited first, then the spec, and loadValidated throws ContractException
     * when a check fails.
     */
    private fun validated(openApi: (String) -> String = { it }, edit: (String) -> String): ArazzoSpec {
        File("examples").copyRecursively(dir, overwrite = true)
        dir.resolve("pets.openapi.yaml").apply { writeText(openApi(readText())) }
        val spec = dir.resolve("pets.arazzo.yaml")
        spec.writeText(edit(spec.readText()))
        return ArazzoSpec.loader.loadValidated(spec)
    }

    @Test
    fun `a spec is checked against the operations of its sources`() {
        // The unedited example passes, with its two steps in order.
        assertEquals(listOf("createPet", "getPet"), validated { it }.toWorkflows().workflows.single().steps.map { it.stepId })
        // Points an output at a body field that the response schema does not have; the error must
        // name that expression.
        val unknownOutput = assertThrows(ContractException::class.java) { validated { it.replace("\$response.body.id", "\$response.body.code") } }
        assertTrue(unknownOutput.message!!.contains("\$response.body.code"), unknownOutput.message)
        // Refers to an output that createPet does not declare.
        assertThrows(ContractException::class.java) { validated { it.replace("\$steps.createPet.outputs.petId", "\$steps.createPet.outputs.code") } }
        // body is not a location the check accepts for a parameter.
        assertThrows(ContractException::class.java) { validated { it.replace("in: path", "in: body") } }
        // The regex removes the parameters line and every more deeply indented line after it, so
        // getPet no longer sets its path parameter.
        val missingParameter = assertThrows(ContractException::class.java) { validated { it.replace(Regex("        parameters:\n(          .*\n|            .*\n)+"), "") } }
        assertTrue(missingParameter.message!!.contains("Missing required parameter petId in path"), missingParameter.message)
        // A step's own parameter takes the place of the workflow's parameter of that name and location.
        val overridden = validated { it.replace("    steps:\n", "    parameters:\n      - name: petId\n        in: path\n        value: 1\n    steps:\n") }
        assertEquals(listOf("\$steps.createPet.outputs.petId"), overridden.toWorkflows().workflows.single().steps.last().parameters.map { it.value })
        // An optional list stored as an output needs a check, as any optional field does.
        val optionalList = assertThrows(ContractException::class.java) {
            // The $ anchors the match at the end of the OpenAPI text, so the tags array is added
            // after the last name property; the spec then stores tags as an output.
            validated({ it.replace("        name:\n          type: string\n\$".toRegex(), "        name:\n          type: string\n        tags:\n          type: array\n          items:\n            type: string\n") }) {
                it.replace("petName: \$response.body.name", "petName: \$response.body.tags")
            }
        }
        assertTrue(optionalList.message!!.contains("\$response.body.tags"), optionalList.message)
    }

    @Test
    fun `a key path is walked through each one-of option from the same segment`() {
        val withId = JSONObjectPattern(mapOf("pet" to JSONObjectPattern(mapOf("id" to NumberPattern()))))
        val withTag = JSONObjectPattern(mapOf("pet" to JSONObjectPattern(mapOf("tag?" to StringPattern()))))
        // Only the second option has the optional "tag?" key; the path resolves through it and
        // comes back as "pet.tag", without the question mark.
        assertEquals("pet.tag", PathResolver().resolvePath(AnyPattern(listOf(withId, withTag)), Resolver(), "pet.tag"))
    }
}
