/*
 * Jackson mix-in fixing the written order of Step properties, stepId first, outputs last.
 */
package io.ralraro.arazzo.internal.cli

import com.fasterxml.jackson.annotation.JsonPropertyOrder

@JsonPropertyOrder(value = ["stepId", "operationId", "operationPath", "description", "workflowId", "parameters", "requestBody", "successCriteria", "onSuccess", "onFailure", "outputs"])
interface StepMixin
