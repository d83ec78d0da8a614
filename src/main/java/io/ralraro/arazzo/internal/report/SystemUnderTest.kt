package io.ralraro.arazzo.internal.report

/**
 * Holds the tested system's name, source and URL, exposed as a name-keyed map.
 */
data class SystemUnderTest(
    val name: String,
    val source: String,
    val url: String
) {
    fun toMap(): Map<String, Any> = mapOf(
        "name" to name,
        "source" to source,
        "url" to url
    )
}
