/*
 * Wraps any iterator so its next element can be looked at ahead of time. peek pulls one element
 * from the source and parks it. The following next returns that parked element before reading the
 * source again.
 */
package io.ralraro.arazzo.internal.keypath

private data class Peeked<T: Any>(val value: T?)

internal fun <T: Any> Iterator<T>.peekable(): PeekableIterator<T> {
    val iterator = this
    return object : PeekableIterator<T> {
        // Holds an element already taken from the underlying iterator by peek()
        private var peeked: Peeked<T>? = null
        override fun hasNext(): Boolean {
            return peeked != null || iterator.hasNext()
        }

        override fun next(): T {
            peeked?.value?.let {
                peeked = null
                return it
            }
            return iterator.next()
        }

        override fun peek(): T? {
            peeked?.value?.let { return it }
            return if (iterator.hasNext()) iterator.next().also { peeked = Peeked(it) } else null
        }
    }
}
