/*
 * Serializable page of booking summaries; absent page info decodes to a default PageInfo.
 */
package uk.co.selvenex.app.api

import kotlinx.serialization.Serializable

@Serializable
data class BookingPage(val items: List<BookingSummary>, val page: PageInfo = PageInfo())
