/*
 * A flow converted back to a spec: the file the spec belongs in, the serialized spec and its input.
 */
package io.ralraro.arazzo.external

import io.ralraro.core.value.Value
import java.io.File

data class FlowToSpecData(
    val specFile: File,
    val specification: String,
    val input: Value
)
