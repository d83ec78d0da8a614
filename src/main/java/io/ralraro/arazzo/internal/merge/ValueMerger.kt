/*
 * Merges two JSON objects key by key: where both hold an object under a key the two are merged in
 * turn, and otherwise the overlay's value replaces the base's.
 */
package io.ralraro.arazzo.internal.merge

import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

class ValueMerger {
    fun merge(base: JSONObjectValue, overlay: JSONObjectValue): JSONObjectValue {
        val merged = base.jsonObject.toMutableMap()
        overlay.jsonObject.forEach { (key, value) -> merged[key] = mergeValue(merged[key], value) }
        return JSONObjectValue(merged)
    }

    private fun mergeValue(base: Value?, overlay: Value): Value =
        if (base is JSONObjectValue && overlay is JSONObjectValue) merge(base, overlay) else overlay
}
