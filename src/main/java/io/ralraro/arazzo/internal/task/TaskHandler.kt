/*
 * Handlers run tasks of a single type, and tryExecute fails by default unless a handler overrides
 * it.
 */
package io.ralraro.arazzo.internal.task

interface TaskHandler<T : Task> {
    fun execute(task: T)
    fun tryExecute(task: Any): Result<Unit> {
        return Result.failure(NotImplementedError("tryExecute not implemented for ${this::class.simpleName}"))
    }
}
