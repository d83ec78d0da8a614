/*
 * Lists the path, query and header parameter locations, each with its spec name, and turns
 * lowercase location names into these entries.
 */
package io.ralraro.arazzo.internal.model

import io.ralraro.core.pattern.ContractException

enum class ParameterType(val specName: String) {
    PATH("PARAMETERS.PATH"),
    QUERY("PARAMETERS.QUERY"),
    HEADER("PARAMETERS.HEADER");

    companion object {
        fun parse(value: String): ParameterType {
            // Only the exact lowercase entry name matches, so "path" parses but "Path" throws a
            // ContractException tagged "STEP".
            return ParameterType.entries.firstOrNull { it.name.lowercase() == value } ?: throw ContractException("Parameter type not supported: $value", "STEP")
        }
    }
}
