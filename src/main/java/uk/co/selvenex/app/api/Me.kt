/*
 * Serializable record of a user ID, display name and its list of Membership entries.
 */
package uk.co.selvenex.app.api

import kotlinx.serialization.Serializable

@Serializable
data class Me(
    val userId: String,
    val displayName: String,
    val memberships: List<Membership>,
)
