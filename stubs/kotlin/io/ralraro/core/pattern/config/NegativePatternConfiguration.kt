// Stand-in for the io.ralraro.core library (not available): settings for negative (invalid-value) pattern generation.
package io.ralraro.core.pattern.config

data class NegativePatternConfiguration(val withDataTypeNegatives: Boolean = true)
