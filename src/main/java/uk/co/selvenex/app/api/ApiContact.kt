/*
 * Serializable contact record; id and displayName are required, while a missing phone becomes
 * null.
 */
package uk.co.selvenex.app.api

import kotlinx.serialization.Serializable

@Serializable
data class ApiContact(
    val id: String,
    val displayName: String,
    val phone: String? = null,
)
