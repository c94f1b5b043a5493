/*
 * Serializable media record; decoding requires id, version and state, none having defaults.
 */
package uk.co.selvenex.app.api

import kotlinx.serialization.Serializable

@Serializable
data class ApiMedia(
    val id: String,
    val version: Long,
    val state: String,
)
