package uk.co.selvenex.app.api

import kotlinx.serialization.Serializable

/** Upload target for a media item: the URL, HTTP method and headers to send. */
@Serializable
data class UploadTicket(
    val mediaId: String,
    val url: String,
    val method: String = "PUT",
    val requiredHeaders: Map<String, String> = emptyMap(),
)
