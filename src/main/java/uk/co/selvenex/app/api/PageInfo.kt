/*
 * Holds an optional next-page token, which is decoded as null when the field is absent.
 */
package uk.co.selvenex.app.api

import kotlinx.serialization.Serializable

@Serializable
data class PageInfo(
    val nextPageToken: String? = null
)
