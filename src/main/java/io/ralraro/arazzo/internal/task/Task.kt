/*
 * An empty marker interface that bounds TaskHandler's type parameter.
 */
package io.ralraro.arazzo.internal.task

interface Task
