// Stand-in for the io.ralraro.core library (not available): outcome of a match or check, failures carrying breadcrumb paths.
package io.ralraro.core

import io.ralraro.core.pattern.ContractException

sealed class Result {
    abstract fun isSuccess(): Boolean

    /** Puts a crumb in front of the failure's path; a success stays as it is. */
    abstract fun breadCrumb(breadCrumb: String): Result

    abstract fun reportString(): String

    fun throwOnFailure(): Result = when (this) {
        is Success -> this
        is Failure -> throw ContractException(reportString())
    }

    fun testResult(): TestResult = if (isSuccess()) TestResult.Success else TestResult.Failed

    class Success(val message: String = "") : Result() {
        override fun isSuccess() = true
        override fun breadCrumb(breadCrumb: String): Result = this
        override fun reportString(): String = message
        override fun toString() = "Success"
    }

    /**
     * A leaf failure has a message; a combined one has causes. The breadcrumb names the place
     * (key, step, workflow) the failure was found under, outermost crumb first in the report.
     */
    data class Failure(
        val message: String = "",
        val breadCrumb: String = "",
        val isPartOfRetry: Boolean = false,
        val causes: List<Failure> = emptyList(),
    ) : Result() {
        override fun isSuccess() = false

        fun isPartial(): Boolean = isPartOfRetry || causes.isNotEmpty() && causes.all { it.isPartial() }

        override fun breadCrumb(breadCrumb: String): Result =
            if (breadCrumb.isBlank()) this
            else Failure(breadCrumb = breadCrumb, isPartOfRetry = isPartOfRetry, causes = listOf(this))

        /** Each leaf failure with its full path, e.g. ">> STEP.login.(id)" then the message. */
        fun leaves(prefix: String = ""): List<Pair<String, String>> {
            val path = joinCrumbs(prefix, breadCrumb)
            val own = if (message.isNotBlank() || causes.isEmpty()) listOf(path to message) else emptyList()
            return own + causes.flatMap { it.leaves(path) }
        }

        override fun reportString(): String = leaves().joinToString("\n\n") { (path, message) ->
            listOfNotNull(path.takeIf { it.isNotBlank() }?.let { ">> $it" }, message.takeIf { it.isNotBlank() }?.prependIndent("   "))
                .joinToString("\n\n")
        }

        override fun toString() = reportString()
    }

    companion object {
        /** Success when every result succeeds, otherwise the failures combined. */
        fun fromResults(results: List<Result>): Result {
            val failures = results.filterIsInstance<Failure>()
            return when (failures.size) {
                0 -> Success()
                1 -> failures.single()
                else -> Failure(causes = failures, isPartOfRetry = failures.all { it.isPartial() })
            }
        }

        private fun joinCrumbs(prefix: String, crumb: String): String = when {
            prefix.isBlank() -> crumb
            crumb.isBlank() -> prefix
            crumb.startsWith("[") -> "$prefix$crumb"
            else -> "$prefix.$crumb"
        }
    }
}

/** Several results, as from matching one request against several scenarios. */
data class Results(val results: List<Result> = emptyList()) {
    fun isSuccess(): Boolean = results.all { it.isSuccess() }

    fun toResultIfAny(): Result = Result.fromResults(results)

    fun reportString(): String = toResultIfAny().reportString()
}
