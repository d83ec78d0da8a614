/*
 * Where a request parameter sits: path, query or header.
 */
package io.ralraro.arazzo.internal.request

enum class ParameterLocation {
    PATH,
    QUERY,
    HEADER
}
