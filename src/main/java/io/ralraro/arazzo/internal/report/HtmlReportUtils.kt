/*
 * Helpers for the HTML report: opening a URL in the system browser, copying a fixed set of report
 * assets from the classpath into an output directory, and formatting a millisecond duration as
 * text.
 */
package io.ralraro.arazzo.internal.report

import io.ralraro.core.log.logger
import io.ralraro.test.reports.coverage.html.loadFileFromClasspathAndSaveIt
import java.io.IOException

fun openBrowser(url: String) {
    // The OS name is lowercased so the substring checks below match regardless of case, and
    // Windows is tested before macOS and Linux.
    val os = System.getProperty("os.name").lowercase()
    try {
        if (os.contains("win")) {
            ProcessBuilder(listOf("rundll32", "url.dll,FileProtocolHandler", url)).start()
        } else if (os.contains("mac")) {
            ProcessBuilder(listOf("open", url)).start()
        } else if (os.contains("nux") || os.contains("nix")) {
            ProcessBuilder(listOf("xdg-open", url)).start()
        } else {
            logger.log("Could not launch browser. Unsupported OS: $os")
        }
    } catch (e: IOException) {
        logger.log("Could not launch browser. Exception: $e")
    }
}

fun saveReportAssets(dir: String) {
    listOf(
        "badge.svg",
        "blocked.svg",
        "check-badge.svg",
        "chevron-double-down.svg",
        "clipboard.svg",
        "clock.svg",
        "download.svg",
        "exclamation-triangle.svg",
        "favicon.svg",
        "mark-approved.svg",
        "mark-rejected.svg",
        "ralraro-logo.svg",
        "trend-up.svg",
        "x-circle.svg",
        "index.js",
        "preflight.css",
        "styles.css",
    ).forEach {
        // Each asset is read from templates/report/assets and written under assets/ in dir, so the
        // report's relative asset paths keep the same layout.
        loadFileFromClasspathAndSaveIt("templates/report/assets/$it", dir, "assets/$it")
    }
}

fun formatDuration(ms: Long): String {
    val minutes = (ms / 60000).toInt()
    val seconds = ((ms % 60000) / 1000).toInt()
    // Example: 125034 ms gives 2 minutes, 5 seconds and 34 ms, formatted as "02:05.034ms".
    val milliseconds = (ms % 1000).toInt()
    return "%02d:%02d.%03dms".format(minutes, seconds, milliseconds)
}
