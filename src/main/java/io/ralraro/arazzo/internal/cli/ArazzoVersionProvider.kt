/*
 * Supplies picocli's version output as two lines: the core library version and the Arazzo module
 * version.
 */
package io.ralraro.arazzo.internal.cli

import io.ralraro.ralraro.executable.VersionInfo
import picocli.CommandLine

class ArazzoVersionProvider : CommandLine.IVersionProvider {
    override fun getVersion(): Array<String> = arrayOf(
        "Ralraro-Core Version: ${VersionInfo.describe()}",
        "Ralraro-Arazzo Version: ${io.ralraro.arazzo.VersionInfo.describe()}"
    )
}
