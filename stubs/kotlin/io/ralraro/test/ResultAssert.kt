// Stand-in for the io.ralraro.test library (not available): assertion on a Result that fails with the result's report.
package io.ralraro.test

import io.ralraro.core.Result
import org.opentest4j.AssertionFailedError

class ResultAssert(private val result: Result) {
    fun isSuccess(): ResultAssert {
        if (!result.isSuccess()) throw AssertionFailedError(result.reportString())
        return this
    }

    companion object {
        @JvmStatic
        fun assertThat(result: Result): ResultAssert = ResultAssert(result)
    }
}
