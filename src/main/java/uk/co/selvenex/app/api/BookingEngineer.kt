/*
 * Serializable value pairing an engineer's id with a name.
 */
package uk.co.selvenex.app.api

import kotlinx.serialization.Serializable

/**
 * Both fields lack defaults, so decoding requires both keys.
 */
@Serializable
data class BookingEngineer(
    val id: String,
    val name: String
)
