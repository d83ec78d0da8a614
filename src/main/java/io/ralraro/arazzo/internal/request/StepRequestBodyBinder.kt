/*
 * Sets the step's request body to a payload under a fixed content type, and each execute replaces
 * any earlier body. tryExecute accepts any value, wraps it in PayloadData and always returns
 * success.
 */
package io.ralraro.arazzo.internal.request

import com.apiflows.model.RequestBody
import com.apiflows.model.Step
import io.ralraro.arazzo.internal.task.TaskHandler

class StepRequestBodyBinder(
    private val step: Step,
    private val contentType: String
) : TaskHandler<PayloadData> {
    init {
        // A blank type fails at construction with IllegalArgumentException.
        require(contentType.isNotBlank()) { "Content type cannot be blank" }
    }

    override fun execute(entry: PayloadData) {
        step.requestBody = RequestBody().apply { this.contentType = this@StepRequestBodyBinder.contentType; payload = entry.payload }
    }

    override fun tryExecute(value: Any): Result<Unit> {
        execute(PayloadData(value)); return Result.success(Unit)
    }
}
