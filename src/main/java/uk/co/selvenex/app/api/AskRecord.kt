package uk.co.selvenex.app.api

import kotlinx.serialization.Serializable

/** A record in an Ask result; every field is optional. */
@Serializable
data class AskRecord(
    val kind: String? = null,
    val label: String? = null,
    val detail: String? = null,
)
