/*
 * Splits a dotted, bracket-indexed key string into an ordered list of typed path segments. Each
 * segment records the whole input and the path prefix up to and including itself. Each segment
 * kind names the FactCollector node type that must hold it and can build an empty one: a name
 * segment pairs with a map node, and an index segment with a list node.
 */
package io.ralraro.arazzo.internal.keypath

import kotlin.reflect.KClass

sealed class KeyPath {
    abstract val nodeClass: KClass<out FactCollector<*>>
    abstract fun emptyNode(): FactCollector<*>

    abstract val parsedPath: String
    abstract val pathSoFar: String

    data class NamedSegment(
        val key: String,
        override val parsedPath: String,
        override val pathSoFar: String
    ): KeyPath() {
        override val nodeClass: KClass<out FactCollector<*>> = MapNode::class
        override fun emptyNode(): MapNode {
            return MapNode(mutableMapOf())
        }
    }

    data class IndexSegment(
        val index: Int,
        override val parsedPath: String,
        override val pathSoFar: String
    ): KeyPath() {
        override val nodeClass: KClass<out FactCollector<*>> = ListNode::class
        override fun emptyNode(): ListNode {
            return ListNode(mutableListOf())
        }
    }

    companion object Parser {
        fun parse(key: String): List<KeyPath> {
            // Matches either a plain name segment or a bracketed (possibly negative) index
            val regex = Regex("([^\\[\\].]+)|\\[(-?\\d+)]")
            var segmentSoFar = ""

            // This is a lazy map with a side effect, so segmentSoFar grows in match order only
            // because toList forces the sequence once. For "a.b[0]" the prefixes are "a", "a.b"
            // and "a.b[0]".
            val segments = regex.findAll(key).map { result ->
                segmentSoFar = if(segmentSoFar.isEmpty()) result.value else segmentSoFar.joinPath(result.value)
                when {
                    result.groups[1] != null ->
                        NamedSegment(result.groupValues[1], key, segmentSoFar)
                    result.groups[2] != null ->
                        IndexSegment(result.groupValues[2].toInt(), key, segmentSoFar)
                    else ->
                        error("Invalid key segment: ${result.value}")
                }
            }.toList()
            // A key with no name or index in it, such as "" or "..", is rejected here.
            if(segments.isEmpty()) throw IllegalArgumentException("Invalid key: $key")
            return segments
        }
    }
}
