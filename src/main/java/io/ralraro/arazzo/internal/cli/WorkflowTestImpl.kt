/*
 * Empty concrete class implementing WorkflowTest, with no members of its own.
 */
package io.ralraro.arazzo.internal.cli

import io.ralraro.arazzo.WorkflowTest

class WorkflowTestImpl : WorkflowTest
