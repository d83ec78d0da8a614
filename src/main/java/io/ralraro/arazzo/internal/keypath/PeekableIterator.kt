/*
 * An iterator that can also show its next element without consuming it.
 */
package io.ralraro.arazzo.internal.keypath

internal interface PeekableIterator<T: Any> : Iterator<T> {
    fun peek(): T?
}
