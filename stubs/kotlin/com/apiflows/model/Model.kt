// Stand-in for the com.apiflows.model library (not available): mutable Arazzo document beans that Jackson reads and writes.
package com.apiflows.model

import com.fasterxml.jackson.annotation.JsonIgnore
import io.swagger.v3.oas.models.media.ObjectSchema
import io.swagger.v3.oas.models.media.Schema

class OpenAPIWorkflow {
    var arazzo: String? = null
    var info: Info? = null
    var sourceDescriptions: List<SourceDescription> = emptyList()
    var workflows: MutableList<Workflow> = mutableListOf()
    var components: Components? = null
}

class Info {
    var title: String? = null
    var version: String? = null
    var description: String? = null
}

class SourceDescription {
    var name: String = ""
    var url: String = ""
    var type: String? = null

    @get:JsonIgnore
    val isOpenApi: Boolean get() = type == null || type.equals("openapi", ignoreCase = true)

    @JvmName("openApi")
    fun isOpenApi(): Boolean = isOpenApi
}

class Workflow {
    var workflowId: String = ""
    var summary: String? = null
    var description: String? = null
    var inputs: Schema<*> = ObjectSchema()
    var dependsOn: List<String>? = null
    var parameters: List<Parameter>? = null
    var steps: MutableList<Step> = mutableListOf()
    var successActions: List<SuccessAction> = emptyList()
    var failureActions: List<FailureAction> = emptyList()
    var outputs: Map<String, String>? = null
}

class Step {
    var stepId: String = ""
    var description: String? = null
    var operationId: String? = null
    var operationPath: String? = null
    var workflowId: String? = null
    var parameters: MutableList<Parameter> = mutableListOf()
    var requestBody: RequestBody? = null
    var successCriteria: MutableList<Criterion> = mutableListOf()
    var onSuccess: MutableList<SuccessAction> = mutableListOf()
    var onFailure: MutableList<FailureAction> = mutableListOf()
    var outputs: MutableMap<String, String> = linkedMapOf()
}

class Parameter {
    var name: String = ""
    var `in`: String = ""
    var value: Any = ""
}

class RequestBody {
    var contentType: String? = null
    var payload: Any? = null
}

class Criterion {
    var condition: String = ""
    var context: String? = null
    var type: String? = null
}

class SuccessAction {
    var name: String = ""
    var type: String = ""
    var workflowId: String? = null
    var stepId: String? = null
    var criteria: List<Criterion> = emptyList()
}

class FailureAction {
    var name: String = ""
    var type: String = ""
    var workflowId: String? = null
    var stepId: String? = null
    var retryAfter: Long? = null
    var retryLimit: Int? = null
    var criteria: List<Criterion> = emptyList()
}

class Components {
    var inputs: Map<String, Schema<*>>? = null
    var parameters: Map<String, Parameter>? = null
    var successActions: Map<String, SuccessAction>? = null
    var failureActions: Map<String, FailureAction>? = null
}
