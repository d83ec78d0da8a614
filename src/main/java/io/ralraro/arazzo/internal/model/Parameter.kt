/*
 * Holds one step parameter: its name, location type and untyped value.
 */
package io.ralraro.arazzo.internal.model

data class Parameter(val name: String, val type: ParameterType, val value: Any)
