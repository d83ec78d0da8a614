// Stand-in for the io.ralraro.openapi.internal library (not available): plausible strings for scalar patterns from key names and formats.
package io.ralraro.openapi.internal.generation.faker

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.ScalarType
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlin.random.Random

class FakerService {
    /**
     * Looks at the pattern's type name (its format: date, email, uuid, …) and then at the last key
     * of [path] (email, firstName, city, …); null when neither says what the string is.
     */
    fun getFor(pattern: ScalarType, resolver: Resolver, path: List<String>): String? {
        val format = pattern.typeName.lowercase().removeSurrounding("(", ")")
        val key = path.lastOrNull { !it.startsWith("[") }.orEmpty().lowercase().replace("_", "").replace("-", "")
        return byName(format) ?: byName(key)
    }

    private fun byName(name: String): String? = when {
        name.isEmpty() -> null
        name == "uuid" || name.endsWith("uuid") || name == "guid" -> UUID.randomUUID().toString()
        name.contains("email") -> "${firstNames.random().lowercase()}.${lastNames.random().lowercase()}@example.com"
        name == "datetime" || name == "date-time" || name.endsWith("edat") || name.contains("timestamp") ->
            OffsetDateTime.now(ZoneOffset.UTC).minusDays(Random.nextLong(365)).truncatedTo(ChronoUnit.SECONDS).toString()
        name == "date" || name.endsWith("date") || name == "birthday" || name == "dob" -> LocalDate.now().minusDays(Random.nextLong(3650)).toString()
        name == "firstname" || name == "givenname" -> firstNames.random()
        name == "lastname" || name == "surname" || name == "familyname" -> lastNames.random()
        name == "name" || name == "fullname" || name == "username" ->
            if (name == "username") "${firstNames.random().lowercase()}${Random.nextInt(100)}" else "${firstNames.random()} ${lastNames.random()}"
        name.contains("phone") || name == "mobile" -> "+1${(1..10).joinToString("") { Random.nextInt(10).toString() }}"
        name == "uri" || name == "url" || name.endsWith("url") -> "https://example.com/${UUID.randomUUID().toString().take(8)}"
        name == "city" -> cities.random()
        name == "country" -> countries.random()
        else -> null
    }

    private companion object {
        val firstNames = listOf("Alice", "Bob", "Carol", "David", "Emma", "Frank", "Grace", "Henry")
        val lastNames = listOf("Smith", "Johnson", "Brown", "Garcia", "Miller", "Davis", "Wilson", "Taylor")
        val cities = listOf("London", "Paris", "Mumbai", "Tokyo", "Toronto", "Berlin", "Madrid", "Sydney")
        val countries = listOf("United Kingdom", "France", "India", "Japan", "Canada", "Germany", "Spain", "Australia")
    }
}
