package uk.co.selvenex.app.api

import kotlinx.serialization.Serializable

/** An Ask request handle: its [id] and [status], plus an optional structured [failure]. */
@Serializable
data class AskRequest(
    val id: String,
    val status: String,
    val failure: ApiError? = null,
)
