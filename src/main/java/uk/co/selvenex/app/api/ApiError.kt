/*
 * Serializable error body whose fields all default to null when absent.
 */
package uk.co.selvenex.app.api

import kotlinx.serialization.Serializable

@Serializable data class ApiError(val code: String? = null, val message: String? = null, val retryable: Boolean? = null)
