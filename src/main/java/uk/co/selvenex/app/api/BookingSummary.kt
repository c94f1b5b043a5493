/*
 * Holds a booking summary as a kotlinx-serializable record; only id, status and version must be
 * present.
 */
package uk.co.selvenex.app.api

import kotlinx.serialization.Serializable

/**
 * When decoding, absent optional keys become null, while a missing id, status or version makes
 * decoding fail.
 */
@Serializable
data class BookingSummary(
    val id: String,
    val status: String,
    val version: Long,
    val title: String? = null,
    val customerName: String? = null,
    val urgency: String? = null,
    val postcode: String? = null,
    val visit: Slot? = null,
    val handoverReason: String? = null,
    val holdExpiresAt: String? = null,
)
