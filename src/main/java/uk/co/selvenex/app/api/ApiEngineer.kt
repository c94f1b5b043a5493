/*
 * Serializable engineer record; a missing userId becomes null and a missing active flag becomes
 * true.
 */
package uk.co.selvenex.app.api

import kotlinx.serialization.Serializable

@Serializable
data class ApiEngineer(
    val id: String,
    val displayName: String,
    val userId: String? = null,
    val active: Boolean = true,
)
