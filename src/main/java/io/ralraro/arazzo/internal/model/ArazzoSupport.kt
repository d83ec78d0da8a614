/*
 * Shared helpers for the Arazzo model. They turn string maps into Value objects and Value trees
 * into plain Kotlin maps, lists and scalars. They also strip quotes and braces, and evaluate a
 * step's success criteria with step breadcrumbs. The license checks build fresh license data
 * through createLicenseData on each call.
 */
package io.ralraro.arazzo.internal.model

import io.ralraro.arazzo.internal.license.LicenseSource
import io.ralraro.core.Result
import io.ralraro.core.log.Verbose
import io.ralraro.core.log.consoleDebug
import io.ralraro.core.log.consoleLog
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.license.core.LicenseData
import io.ralraro.license.core.LicensedProduct

val verbose = Verbose(NullPrinter())

// Rate limit value that marks a license without a usage limit
private const val UNLIMITED_RATE = -1

internal fun String.toStringValue(): Value = StringValue(this)

internal fun Map<String, String>.toJsonObjectValue(): Value {
    return JSONObjectValue(this.mapValues { (_, value) -> value.toStringValue() })
}

internal fun Map<String, Value>.toPlainMap(): Map<String, Any> {
    return this.mapValues { (_, value) -> value.toPlainValue() }
}

/** Drops the null entries of an already plain map, which filters read as absent. */
@JvmName("toPlainMapOfNullable")
internal fun Map<String, Any?>.toPlainMap(): Map<String, Any> {
    return this.entries.mapNotNull { (key, value) -> value?.let { key to it } }.toMap()
}

/**
 * Recurses through objects and arrays, so {"a":[1]} becomes a map from a to a list holding 1; a
 * scalar yields its native value, or its string literal when that is null.
 */
internal fun Value.toPlainValue(): Any {
    return when (this) {
        is JSONObjectValue -> this.jsonObject.toPlainMap()
        is JSONArrayValue -> this.list.map { it.toPlainValue() }
        is ScalarValue -> this.nativeValue ?: this.toStringLiteral()
        else -> this.toStringLiteral()
    }
}

/**
 * A quote is stripped only when both ends have one: "\"id\"" gives id, while "\"id" stays as it
 * is.
 */
internal fun String.unquote() = this.removeSurrounding("\"","\"")

internal fun String.unbrace() = this.removeSurrounding("{","}")

internal fun <T> List<Criteria>.runSteps(
    step: ArazzoStep,
    facts: Map<String, Any>,
    transform: (Criteria, Result) -> T
): List<T> {
    // Every criterion is checked against the same facts and tagged with the step crumbs, failures
    // are logged at debug level, and the transformed results keep criterion order.
    return this.map { criterion ->
        val result = criterion.evaluate(facts).addStepCrumb(step)
        if (result is Result.Failure) consoleDebug(result.reportString())
        transform(criterion, result)
    }
}

internal fun Result.addWorkflowCrumb(workflow: ArazzoWorkflow) = this.breadCrumb(workflow.workflowId).breadCrumb("WORKFLOW")

internal fun Result.addStepCrumb(step: ArazzoStep) = this.breadCrumb(step.stepId).breadCrumb("STEP")

fun createLicenseData(): LicenseData {
    return run {
        LicenseData.setup(LicenseSource.licenseLocation(), listOf("ralraro-default-trial-license-arazzo.txt"))
    }
}

fun checkLicense(): Boolean {
    return try {
        createLicenseData().utilize(LicensedProduct.ARAZZO)
        true
    } catch (e: Throwable) {
        // Any Throwable, errors included, yields false after its message is logged, or an empty
        // string when the message is null.
        consoleLog(e.message.orEmpty())
        false
    }
}

fun isRateLimited(): Boolean {
    val data = createLicenseData()
    // A rate limit of -1 never limits; any other limit applies once the remaining value is zero or
    // below.
    return data.rateLimit != UNLIMITED_RATE && data.getRemainingLimitValue() <= 0
}
