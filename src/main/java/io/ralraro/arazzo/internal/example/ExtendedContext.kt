/*
 * Wraps an input context so its values can be read and written by key path as a JSON object, and
 * each write yields a new wrapper around a copied context. findMatch reports whether the context's
 * assertion targets a given workflow, step and action.
 */
package io.ralraro.arazzo.internal.example

import io.ralraro.arazzo.internal.assertion.InputAssert
import io.ralraro.arazzo.internal.assertion.InputContext
import io.ralraro.arazzo.internal.model.Action
import io.ralraro.arazzo.internal.model.ArazzoStep
import io.ralraro.arazzo.internal.model.ArazzoWorkflow
import io.ralraro.arazzo.internal.walk.PathReader
import io.ralraro.arazzo.internal.walk.PathUpdater
import io.ralraro.arazzo.internal.walk.ValueWriter
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

/**
 * Wrapper over an `InputContext` that exposes its values as a JSON object.
 * Every update returns a new instance with an updated `InputContext`.
 */
internal data class ExtendedContext(val base: InputContext) {
    val label: String = base.contextName
    /**
     * Built in the class body, so every copy, including those from withValue and removeKey,
     * recomputes it from the new base.
     */
    val data = JSONObjectValue(base.value)

    fun valueOf(key: String): Value =
        valueReader.readPath(data, key)

    /**
     * The writer must return a JSON object; any other value fails the cast.
     */
    fun withValue(
        key: String,
        value: Value
    ): ExtendedContext =
        copy(base = base.copy(value = (valueWriter.write(data, key, value) as JSONObjectValue).jsonObject))

    // Drops the entry at the key path, or leaves an empty object when nothing else remains.
    fun removeKey(key: String): ExtendedContext {
        val remaining = pathUpdater.updatePath(data, key)
        return copy(base = base.copy(value = (remaining as? JSONObjectValue ?: JSONObjectValue(emptyMap())).jsonObject))
    }

    // Returns the assertion only if it targets this workflow, step and action.
    fun findMatch(
        workflow: ArazzoWorkflow,
        step: ArazzoStep,
        action: Action? = null
    ): InputAssert? {
        val assertion = base.assertion ?: return null
        if (assertion.workflowId != workflow.workflowId) return null
        if (assertion.stepId != step.stepId) return null
        // A null action matches only an assertion whose actionId is null; otherwise the action's
        // name must equal actionId.
        if (action?.name != assertion.actionId) return null
        return assertion
    }

    companion object {
        private val valueReader = PathReader()
        private val valueWriter = ValueWriter()
        private val pathUpdater = PathUpdater()
    }
}
