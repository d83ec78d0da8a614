/*
 * A printer whose print discards every message, so CompositePrinter output is silenced.
 */
package io.ralraro.arazzo.internal.model

import io.ralraro.core.log.CompositePrinter
import io.ralraro.core.log.LogMessage

class NullPrinter : CompositePrinter() {
    override fun print(msg: LogMessage, indentation: String) {
        // Do nothing
    }
}
