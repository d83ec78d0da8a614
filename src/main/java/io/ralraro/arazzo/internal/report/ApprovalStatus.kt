/*
 * Approved or rejected status, exposed to the report as a map of its lowercase value.
 */
package io.ralraro.arazzo.internal.report

internal enum class ApprovalStatus(val value: String) {
    APPROVED("approved"), REJECTED("rejected");

    fun toMap(): Map<String, Any> = mapOf("value" to value)
}
