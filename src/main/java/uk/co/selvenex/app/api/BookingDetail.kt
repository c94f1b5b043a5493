package uk.co.selvenex.app.api

import kotlinx.serialization.Serializable

/**
 * Full booking detail.
 */
@Serializable
data class BookingDetail(
    val id: String,
    val status: String,
    val version: Long,
    val title: String? = null,
    val customerName: String? = null,
    val postcode: String? = null,
    val visit: Slot? = null,
    val handoverReason: String? = null,
    val candidate: Candidate? = null,
    val engineer: BookingEngineer? = null,
    val messages: List<BookingMessage> = emptyList(),
)
