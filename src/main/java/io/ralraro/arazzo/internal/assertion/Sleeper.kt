/*
 * Pauses execution for a given number of milliseconds.
 */
package io.ralraro.arazzo.internal.assertion

interface Sleeper {
    fun sleep(millis: Long)
}
