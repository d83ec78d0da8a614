// Stand-in for the io.ralraro.core library (not available): values parsed from and printed to JSON.
package io.ralraro.core.value

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import java.math.BigDecimal
import java.math.BigInteger

internal val valueMapper = ObjectMapper()

interface Value {
    /** JSON node form of the value; objects and arrays print from it. */
    fun toJSONNode(): JsonNode

    /** Text of the value: the raw string for strings, JSON text for objects and arrays. */
    fun toStringLiteral(): String = toJSONNode().toString()

    fun displayableType(): String
}

interface ScalarValue : Value {
    val nativeValue: Any?
    override fun toStringLiteral(): String = nativeValue.toString()
}

data class StringValue(val string: String = "") : ScalarValue {
    override val nativeValue: Any get() = string
    override fun toJSONNode(): JsonNode = JsonNodeFactory.instance.textNode(string)
    override fun toStringLiteral(): String = string
    override fun displayableType() = "string"
    override fun toString() = string
}

data class NumberValue(val number: Number) : ScalarValue {
    override val nativeValue: Any get() = number
    override fun toJSONNode(): JsonNode = when (number) {
        is Int, is Short, is Byte -> JsonNodeFactory.instance.numberNode(number.toInt())
        is Long -> JsonNodeFactory.instance.numberNode(number)
        is BigInteger -> JsonNodeFactory.instance.numberNode(number)
        is BigDecimal -> JsonNodeFactory.instance.numberNode(number)
        is Float -> JsonNodeFactory.instance.numberNode(number)
        else -> JsonNodeFactory.instance.numberNode(number.toDouble())
    }
    override fun toStringLiteral(): String = toJSONNode().asText()
    override fun displayableType() = "number"
    override fun toString() = toStringLiteral()
}

data class BooleanValue(val booleanValue: Boolean) : ScalarValue {
    override val nativeValue: Any get() = booleanValue
    override fun toJSONNode(): JsonNode = JsonNodeFactory.instance.booleanNode(booleanValue)
    override fun displayableType() = "boolean"
    override fun toString() = booleanValue.toString()
}

object NullValue : ScalarValue {
    override val nativeValue: Any? get() = null
    override fun toJSONNode(): JsonNode = JsonNodeFactory.instance.nullNode()
    override fun toStringLiteral(): String = "null"
    override fun displayableType() = "null"
    override fun toString() = "null"
}

data class JSONObjectValue(val jsonObject: Map<String, Value> = emptyMap()) : Value {
    override fun toJSONNode(): JsonNode =
        JsonNodeFactory.instance.objectNode().also { node -> jsonObject.forEach { (k, v) -> node.set<JsonNode>(k, v.toJSONNode()) } }
    override fun toStringLiteral(): String = valueMapper.writerWithDefaultPrettyPrinter().writeValueAsString(toJSONNode())
    override fun displayableType() = "json object"
    override fun toString() = toStringLiteral()
}

data class JSONArrayValue(val list: List<Value> = emptyList()) : Value {
    override fun toJSONNode(): JsonNode =
        JsonNodeFactory.instance.arrayNode().also { node -> list.forEach { node.add(it.toJSONNode()) } }
    override fun toStringLiteral(): String = valueMapper.writerWithDefaultPrettyPrinter().writeValueAsString(toJSONNode())
    override fun displayableType() = "json array"
    override fun toString() = toStringLiteral()
}

val emptyString: Value = StringValue("")

/** Converts a Jackson tree into a Value. */
fun JsonNode?.toValue(): Value = when {
    this == null || isNull || isMissingNode -> NullValue
    isObject -> JSONObjectValue(properties().associate { (k, v) -> k to v.toValue() })
    isArray -> JSONArrayValue(map { it.toValue() })
    isBoolean -> BooleanValue(booleanValue())
    isIntegralNumber -> NumberValue(if (canConvertToInt()) intValue() else if (canConvertToLong()) longValue() else bigIntegerValue())
    isNumber -> NumberValue(numberValue())
    else -> StringValue(asText())
}
