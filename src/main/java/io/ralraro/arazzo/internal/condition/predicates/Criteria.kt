/*
 * How a Filter reads the values it is given. The named fields hold lists of candidates (such as
 * every status code of a step) that filters narrow down; every other field is a single known value
 * or, when absent, gets the value a filter expects. Strict accepts only candidates of the
 * literal's own type, where otherwise "5" may compare as 5.
 */
package io.ralraro.arazzo.internal.condition.predicates

data class Criteria(val fields: Set<String> = emptySet(), val strict: Boolean = false)
