/*
 * Holds an operation reference split into source name, path and method.
 */
package io.ralraro.arazzo.internal.model

internal data class ParsedOperationPath(val sourceName: String, val path: String, val method: String)
