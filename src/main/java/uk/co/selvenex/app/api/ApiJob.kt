/*
 * Serializable job record; when decoding, missing version, contact, description or state fields
 * take their defaults.
 */
package uk.co.selvenex.app.api

import kotlinx.serialization.Serializable

@Serializable
data class ApiJob(
    val id: String,
    val version: Long = 1L,
    val propertyId: String,
    val customerContactId: String? = null,
    val description: String = "",
    val state: String = "open",
)
