/*
 * Serializable booking message; when decoding, only authorKind must be present, while seq and text
 * fall back to defaults.
 */
package uk.co.selvenex.app.api

import kotlinx.serialization.Serializable

@Serializable
data class BookingMessage(
    val seq: Int = 0,
    val authorKind: String,
    val text: String? = null,
)
