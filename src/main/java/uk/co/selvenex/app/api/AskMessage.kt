package uk.co.selvenex.app.api

import kotlinx.serialization.Serializable

/**
 * One message in an Ask thread. A message may carry plain [text] and/or a
 * structured [output].
 */
@Serializable
data class AskMessage(
    val id: String,
    val seq: Int = 0,
    val authorKind: String,
    val text: String? = null,
    val output: AskOutput? = null,
)
