/*
 * Jackson mix-in that hides the types and exampleSetFlag properties of Schema.
 */
package io.ralraro.arazzo.internal.cli

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(value = ["types", "exampleSetFlag"])
interface SchemaMixin
