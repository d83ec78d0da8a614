/*
 * Shared holder for a spec file and its parsed spec; reading either before assignment throws.
 */
package io.ralraro.arazzo.internal.cli

import io.ralraro.arazzo.internal.model.ArazzoSpec
import java.io.File

object TestContext {
    lateinit var specFile: File
    lateinit var arazzoSpec: ArazzoSpec
}
