// Stand-in for the io.ralraro.core library (not available): flags, process exit, config contract paths, file watching.
package io.ralraro.core.utilities

import io.ralraro.core.Source
import io.ralraro.core.SourceEntry
import io.ralraro.core.SourceProvider
import io.ralraro.core.loadRalraroConfig
import io.ralraro.core.log.consoleLog
import java.io.File
import java.nio.file.FileSystems
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds.ENTRY_CREATE
import java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY
import kotlin.system.exitProcess

/**
 * A flag is read from the system property of that name, then from the environment variable.
 */
object Flags {
    fun getStringValue(name: String): String? = System.getProperty(name) ?: System.getenv(name)

    fun getBooleanValue(name: String, default: Boolean = false): Boolean = getStringValue(name)?.toBoolean() ?: default

    fun getLongValue(name: String): Long? = getStringValue(name)?.toLong()
}

object SystemExit {
    fun exitWith(code: Int): Nothing = exitProcess(code)
}

fun exitWithMessage(message: String): Nothing {
    consoleLog(message)
    SystemExit.exitWith(1)
}

/**
 * The message of the exception followed by the messages of its causes, one per line.
 */
fun exceptionCauseMessage(e: Throwable): String {
    val own = e.message ?: e.javaClass.name
    val cause = e.cause?.takeIf { it !== e } ?: return own
    return "$own\n${exceptionCauseMessage(cause)}"
}

data class ContractPathData(val baseDir: String, val path: String)

/**
 * The contracts that [selector] picks from each source of the config file, as paths: filesystem
 * sources resolve against the config file's directory (or the source's directory), git sources
 * against their checkout under [workingDirectory]/repos.
 */
fun contractFilePathsFrom(configFilePath: String, workingDirectory: String, selector: (Source) -> List<SourceEntry>): List<ContractPathData> {
    val configFile = File(configFilePath).absoluteFile
    return loadRalraroConfig(configFilePath).sources.flatMap { source ->
        val baseDir = when (source.provider) {
            SourceProvider.git -> File(workingDirectory, "repos/" + source.repository.orEmpty().substringAfterLast("/").removeSuffix(".git"))
            else -> source.directory?.let { configFile.parentFile.resolve(it) } ?: configFile.parentFile
        }
        selector(source).map { ContractPathData(baseDir.path, baseDir.resolve(it.path).path) }
    }
}

/**
 * Watches the given files from a background thread and calls the callback when one of them is
 * created or modified.
 */
class StubServerWatcher(private val paths: List<String>) {
    fun watchForChanges(onChange: () -> Unit) {
        val files = paths.map { Path.of(it).toAbsolutePath().normalize() }.toSet()
        val watchService = FileSystems.getDefault().newWatchService()
        files.mapNotNull { it.parent }.distinct().forEach { it.register(watchService, ENTRY_CREATE, ENTRY_MODIFY) }

        Thread {
            while (true) {
                val key = watchService.take()
                val dir = key.watchable() as Path
                val changed = key.pollEvents().any { event -> (event.context() as? Path)?.let { dir.resolve(it).normalize() } in files }
                key.reset()
                if (changed) onChange()
            }
        }.apply { isDaemon = true }.start()
    }
}
