/*
 * A tree of facts built by key path. A MapNode holds named children and a ListNode indexed ones;
 * a child is another node or a leaf value. addKey walks the path's segments, creating the node
 * each segment kind needs (KeyPath.emptyNode) where nothing is stored yet, and sets the leaf at
 * the end; without overwrite an existing leaf is kept and a path that runs into a leaf stops
 * there, with overwrite the leaf is replaced and a node of the wrong kind on the way throws
 * TypeMismatchException. build gives the plain nested maps and lists, toValue the JSON value.
 */
package io.ralraro.arazzo.internal.keypath

import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

sealed class FactCollector<T> {
    abstract fun build(): T
    abstract fun toValue(): Value
    internal abstract fun child(segment: KeyPath): Any?
    internal abstract fun setChild(segment: KeyPath, value: Any?)

    object ValueFactory {
        fun fromMap(values: Map<String, Any?>): MapNode = MapNode(values.mapValuesTo(mutableMapOf()) { (_, value) -> node(value) })

        private fun node(value: Any?): Any? = when (value) {
            is Map<*, *> -> MapNode(value.entries.associateTo(mutableMapOf()) { (key, item) -> "$key" to node(item) })
            is List<*> -> ListNode(value.mapTo(mutableListOf()) { node(it) })
            else -> value
        }
    }

    protected fun plain(value: Any?): Any? = if (value is FactCollector<*>) value.build() else value

    protected fun valueOf(value: Any?): Value = when (value) {
        is FactCollector<*> -> value.toValue()
        is Value -> value
        else -> value.toValue()
    }

    internal fun mismatch(segment: KeyPath): Nothing = throw TypeMismatchException(segment.nodeClass, this::class)
}

class MapNode(private val children: MutableMap<String, Any?> = mutableMapOf()) : FactCollector<Map<String, Any?>>() {
    fun put(path: String, value: Any?) = addKey(path, value, true)

    fun addKey(path: String, value: Any?, overwrite: Boolean) {
        val segments = KeyPath.parse(path)
        var node: FactCollector<*> = this
        segments.forEachIndexed { index, segment ->
            val existing = node.child(segment)
            if (index == segments.lastIndex) {
                if (overwrite || existing == null) node.setChild(segment, value)
                return
            }
            val next = segments[index + 1]
            node = when {
                existing == null -> next.emptyNode().also { node.setChild(segment, it) }
                next.nodeClass.isInstance(existing) -> existing as FactCollector<*>
                overwrite && existing !is FactCollector<*> -> next.emptyNode().also { node.setChild(segment, it) }
                overwrite -> throw TypeMismatchException(next.nodeClass, existing::class)
                else -> return
            }
        }
    }

    override fun build(): Map<String, Any?> = children.mapValues { (_, value) -> plain(value) }
    override fun toValue(): JSONObjectValue = JSONObjectValue(children.mapValues { (_, value) -> valueOf(value) })
    override fun child(segment: KeyPath): Any? = (segment as? KeyPath.NamedSegment ?: mismatch(segment)).let { children[it.key] }
    override fun setChild(segment: KeyPath, value: Any?) {
        children[(segment as? KeyPath.NamedSegment ?: mismatch(segment)).key] = value
    }
}

class ListNode(private val items: MutableList<Any?> = mutableListOf()) : FactCollector<List<Any?>>() {
    override fun build(): List<Any?> = items.map { plain(it) }
    override fun toValue(): JSONArrayValue = JSONArrayValue(items.map { valueOf(it) })
    override fun child(segment: KeyPath): Any? = items.getOrNull((segment as? KeyPath.IndexSegment ?: mismatch(segment)).index)
    override fun setChild(segment: KeyPath, value: Any?) {
        val index = (segment as? KeyPath.IndexSegment ?: mismatch(segment)).index
        while (items.size <= index) items.add(null)
        items[index] = value
    }
}
