/*
 * Recursively rebuilds a JSON value, replacing placeholder strings with values from the resolver
 * and leaving other strings and non-container types unchanged. A breadcrumb records the path
 * walked, such as ".a[0]" for the first element under key "a", so a missing key is reported with
 * its location.
 */
package io.ralraro.arazzo.internal.assertion

import io.ralraro.arazzo.internal.model.unbrace
import io.ralraro.arazzo.internal.model.unquote
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

class Substitutor(private val resolver: (String) -> Value?) {
    fun substitute(value: Value, breadcrumb: String = ""): Value {
        return when (value) {
            is StringValue -> substituteString(value, breadcrumb)
            is JSONObjectValue -> substituteObject(value, breadcrumb)
            is JSONArrayValue -> substituteArray(value, breadcrumb)
            else -> value
        }
    }

    private fun substituteString(value: StringValue, breadcrumb: String = ""): Value {
        return lookupPlaceholder(value.string) { key -> resolveKey(breadcrumb, key) } ?: value
    }

    fun substituteObject(value: JSONObjectValue, breadcrumb: String = ""): JSONObjectValue {
        return JSONObjectValue(value.jsonObject.mapValues { substitute(it.value, "$breadcrumb.${it.key}") })
    }

    private fun substituteArray(value: JSONArrayValue, breadcrumb: String = ""): JSONArrayValue {
        return JSONArrayValue(value.list.mapIndexed { index, element -> substitute(element, "$breadcrumb[$index]") })
    }

    /**
     * Only text that starts with $ after unbracing counts as a placeholder, and the $ is stripped
     * before lookup.
     */
    private fun lookupPlaceholder(raw: String, lookup: (String) -> Value?): Value? {
        val key = raw.unbrace()
        if (!key.startsWith("\$")) return null
        return lookup(key.removePrefix("\$"))
    }

    /**
     * A resolver returning null fails the whole substitution with a ContractException at the
     * breadcrumb path.
     */
    private fun resolveKey(breadcrumb: String, key: String): Value {
        return resolver(key) ?: throw ContractException("Substitution key ${key.unquote()} not found", breadcrumb)
    }
}
