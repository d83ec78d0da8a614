/*
 * Where a decision node belongs on its step: the onSuccess or onFailure action lists, or the
 * success criteria.
 */
package io.ralraro.arazzo.internal.dto

enum class DecisionSlot { ON_SUCCESS, ON_FAILURE, SUCCESS_CRITERIA }
