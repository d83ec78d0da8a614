/*
 * Forwards java.util.logging records (from the served libraries) to the tool's debug log instead
 * of the default console handler.
 */
package io.ralraro.arazzo

import io.ralraro.core.log.consoleDebug
import java.util.logging.Handler
import java.util.logging.LogManager
import java.util.logging.LogRecord
import java.util.logging.SimpleFormatter

object JULForwarder {
    fun forward() {
        val root = LogManager.getLogManager().getLogger("")
        root.handlers.forEach(root::removeHandler)
        root.addHandler(object : Handler() {
            private val messageFormatter = SimpleFormatter()

            override fun publish(record: LogRecord) {
                consoleDebug("${record.level}: ${messageFormatter.formatMessage(record)}")
            }

            override fun flush() {}

            override fun close() {}
        })
    }
}
