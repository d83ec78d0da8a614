/*
 * Holds build metadata as constant strings; describe returns its own literal rather than reading
 * version, so the two change separately.
 */
package io.ralraro.arazzo

object VersionInfo {
    val version: String       = "1.0.4"
    val gitCommit: String     = "510d1eadf1b119a055ca86933076d80f99a94083"
    val gitShortCommit: String = "510d1ead"
    val group: String         = "io.ralraro.arazzo"
    val name: String          = "ralraro-arazzo"
    fun describe(): String    = "v1.0.4"
}
