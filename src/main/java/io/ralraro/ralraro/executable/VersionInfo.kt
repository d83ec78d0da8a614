/*
 * Holds fixed build details for the executable as constants; describe returns only the version,
 * prefixed with "v".
 */
package io.ralraro.ralraro.executable

object VersionInfo {
    val version = "2.18.2"
    val gitCommit = "f383186dacf0500dfe91ae8284a54e471eea2e3d"
    val gitShortCommit = "f383186d"
    val group = "io.ralraro"
    val name = "ralraro-executable"

    fun describe(): String {
        return "v${version}"
    }
}
