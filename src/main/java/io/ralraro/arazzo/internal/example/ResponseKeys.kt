/*
 * Holds the key string used for a response status code.
 */
package io.ralraro.arazzo.internal.example

object ResponseKeys {
    const val statusCodeKey = "statusCode"
}
