/*
 * Serializable wrapper around an optional ApiError.
 */
package uk.co.selvenex.app.api

import kotlinx.serialization.Serializable

/**
 * Default null lets bodies without an error field still decode.
 */
@Serializable data class Problem(val error: ApiError? = null)
