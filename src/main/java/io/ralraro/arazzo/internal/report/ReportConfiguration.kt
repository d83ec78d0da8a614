/*
 * Pairs a report formatter with the success criteria applied to the report.
 */
package io.ralraro.arazzo.internal.report

import io.ralraro.core.ReportFormatter
import io.ralraro.core.SuccessCriteria

internal data class ReportConfiguration(
    val configuration: ReportFormatter,
    val successCriteria: SuccessCriteria
)
