/*
 * Holds one step parameter: its name, location type and untyped value.
 */
package io.ralraro.arazzo.internal.model

internal data class Parameter(val name: String, val type: ParameterType, val value: Any)

internal typealias Parameter2 = Parameter
