/*
 * Describes where contracts come from: test and stub spec files, a source provider and a URI, and
 * turns them into a map for the report.
 */
package io.ralraro.arazzo.internal.report

import io.ralraro.core.SourceProvider

internal data class ContractSource(
    val testSpecFiles: List<String>,
    val stubSpecFiles: List<String>,
    val provider: SourceProvider,
    val uri: String,
    val branch: String? = null
) {
    fun toMap(): Map<String, Any> {
        val baseMap = mapOf<String, Any>(
            "testSpecFiles" to testSpecFiles,
            "stubSpecFiles" to stubSpecFiles,
            "provider" to mapOf("name" to provider.name()),
            "uri" to uri
        )

        // The branch key is added only when branch is non-null, so the map never holds a null
        // value.
        return baseMap + (branch?.let { mapOf("branch" to branch) } ?: emptyMap())
    }
}
