/*
 * Shared Sleeper that blocks the calling thread using Thread.sleep.
 */
package io.ralraro.arazzo.internal.assertion

object SleeperHolder {
    @JvmStatic
    val sleeper: Sleeper = object : Sleeper {
        override fun sleep(millis: Long) {
            Thread.sleep(millis)
        }
    }
}
