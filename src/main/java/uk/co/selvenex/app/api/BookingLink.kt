package uk.co.selvenex.app.api

import kotlinx.serialization.Serializable

// ── Booking links ───────────────────────────────────────────────────────

/** A booking link identified by its slug; disabled unless `enabled` is set. */
@Serializable
data class BookingLink(
    val slug: String,
    val enabled: Boolean = false
)
