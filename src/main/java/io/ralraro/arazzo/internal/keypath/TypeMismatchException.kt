/*
 * An error naming the expected and found classes by their simple names.
 */
package io.ralraro.arazzo.internal.keypath

import kotlin.reflect.KClass

internal class TypeMismatchException(expected: KClass<*>, found: KClass<*>): RuntimeException("Type mismatch. Expected ${expected.simpleName} but found ${found.simpleName}")
