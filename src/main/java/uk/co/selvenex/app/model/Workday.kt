package uk.co.selvenex.app.model

import kotlinx.serialization.Serializable

/**
 * The whole app state, kept as a `data class` so it can be updated with `copy`.
 */
@Serializable
data class Workday(
    val mode: String = "demo",
    val role: String = "owner",
    val me: String = "Dan",
    val businessName: String = "Dan’s Plumbing",
    val businessId: String = "",
    val businesses: List<BusinessRef> = emptyList(),
    val bookingSlug: String? = null,
    val bookingLive: Boolean = false,
    val team: Boolean = false,
    val engineers: List<String> = listOf("Dan"),
    val today: String = "",
    val visits: List<Visit> = emptyList(),
    val works: Map<String, Work> = emptyMap(),
    val records: List<ServiceRecord> = emptyList(),
    val decisions: List<Decision> = emptyList(),
    val receipts: List<Receipt> = emptyList(),
    val messages: List<Message> = emptyList(),

    val outbox: List<Pending> = emptyList(),

    /**
     * The visit whose journey is shared with its customer, or null when none is.
     */
    val journey: String? = null,
)
