/*
 * Provides the JVM entry point and passes the command-line arguments unchanged to Main.main.
 */
package io.ralraro.arazzo

import io.ralraro.arazzo.internal.app.Main

class Application {
    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            Main.main(args)
        }
    }
}
