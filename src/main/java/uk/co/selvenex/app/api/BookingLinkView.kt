package uk.co.selvenex.app.api

import kotlinx.serialization.Serializable

/** Wraps an optional booking link; `link` may be null. */
@Serializable
data class BookingLinkView(
    val link: BookingLink? = null
)
