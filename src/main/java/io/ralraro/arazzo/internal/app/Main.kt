/*
 * Entry point for the command-line tool. It sets picocli's usage width and forwards
 * java.util.logging output. It prints the license and version banner unless a version flag is
 * present. It then runs the picocli command and ends the process with that command's exit code.
 */
package io.ralraro.arazzo.internal.app

import io.ralraro.arazzo.JULForwarder
import io.ralraro.arazzo.internal.cli.RalraroArazzoCommand
import io.ralraro.arazzo.internal.license.LicenseReporter
import io.ralraro.core.utilities.SystemExit
import picocli.CommandLine

class Main {

    companion object {

        private fun enableJulForwarding() {
            JULForwarder.forward()
        }

        private fun configureUsageWidth() {
            // The value auto lets picocli size usage help to the terminal width.
            System.setProperty("picocli.usage.width", "auto")
        }

        @JvmStatic
        fun main(args: Array<String>) {
            configureUsageWidth()
            enableJulForwarding()

            val commandLine = CommandLine(RalraroArazzoCommand())
            // The banner is left out when only the version is requested
            val skipStartupMessage =
                args.any { arg -> arg == "-V" || arg == "--version" }

            if (!skipStartupMessage) {
                LicenseReporter.printLicense()
                print("Ralraro Arazzo Version: ")
                commandLine.printVersionHelp(System.out)
                println()
            }

            val exitCode = commandLine.execute(*args)
            // Exit codes that picocli returns for invalid arguments also become the process exit
            // status.
            SystemExit.exitWith(exitCode)
        }
    }
}
