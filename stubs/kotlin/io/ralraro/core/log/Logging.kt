// Stand-in for the io.ralraro.core library (not available): console logging, with debug output only from a verbose logger.
package io.ralraro.core.log

import io.ralraro.core.utilities.exceptionCauseMessage

interface LogMessage {
    fun toLogString(): String
}

data class StringLog(val msg: String) : LogMessage {
    override fun toLogString(): String = msg
}

interface LogPrinter {
    fun print(msg: LogMessage, indentation: String = "")
}

object ConsolePrinter : LogPrinter {
    override fun print(msg: LogMessage, indentation: String) {
        println(msg.toLogString().lines().joinToString("\n") { indentation + it })
    }
}

/**
 * Hands every message to each of its printers; by default the console.
 */
open class CompositePrinter(private val printers: List<LogPrinter> = listOf(ConsolePrinter)) : LogPrinter {
    override fun print(msg: LogMessage, indentation: String) {
        printers.forEach { it.print(msg, indentation) }
    }
}

interface LogStrategy {
    val printer: LogPrinter

    fun log(msg: LogMessage) = printer.print(msg)
    fun log(msg: String) = log(StringLog(msg))
    fun log(e: Throwable, msg: String? = null) = log(listOfNotNull(msg, exceptionCauseMessage(e)).joinToString(": "))
    fun boundary() = log("")
    fun debug(msg: String)
    fun debug(e: Throwable, msg: String? = null)
}

/**
 * Logs and also prints debug messages.
 */
class Verbose(override val printer: CompositePrinter = CompositePrinter()) : LogStrategy {
    override fun debug(msg: String) = log(msg)
    override fun debug(e: Throwable, msg: String?) = log(listOfNotNull(msg, e.stackTraceToString()).joinToString("\n"))
}

/**
 * Logs, and drops debug messages.
 */
class NonVerbose(override val printer: CompositePrinter = CompositePrinter()) : LogStrategy {
    override fun debug(msg: String) {}
    override fun debug(e: Throwable, msg: String?) {}
}

/**
 * The process-wide logger; set it to a [Verbose] one to turn debug output on.
 */
var logger: LogStrategy = NonVerbose()

/**
 * Runs [block] with [temporaryLogger] in place, and puts the previous logger back afterwards.
 */
fun <T> withLogger(temporaryLogger: LogStrategy, block: () -> T): T {
    val previous = logger
    logger = temporaryLogger
    try {
        return block()
    } finally {
        logger = previous
    }
}

fun consoleLog(msg: String) = logger.log(msg)

fun consoleLog(msg: LogMessage) = logger.log(msg)

fun consoleLog(e: Throwable, msg: String? = null) = logger.log(e, msg)

fun consoleDebug(msg: String) = logger.debug(msg)

fun consoleDebug(e: Throwable, msg: String? = null) = logger.debug(e, msg)
