// Stand-in for the io.ralraro.test library (not available): something that sends a request and returns the response.
package io.ralraro.test

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse

interface TestExecutor {
    fun execute(request: HttpRequest): HttpResponse
}
