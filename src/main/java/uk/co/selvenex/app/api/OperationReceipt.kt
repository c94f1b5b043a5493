/*
 * Serializable operation outcome; error and reviewId default to null when absent.
 */
package uk.co.selvenex.app.api

import kotlinx.serialization.Serializable

@Serializable
data class OperationReceipt(
    val status: String,
    val error: ErrorDetail? = null,
    val reviewId: String? = null
)
