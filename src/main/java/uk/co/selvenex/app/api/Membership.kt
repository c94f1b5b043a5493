/*
 * Serializable business membership; engineerId defaults to null and permissions to an empty list
 * when absent.
 */
package uk.co.selvenex.app.api

import kotlinx.serialization.Serializable

@Serializable
data class Membership(
    val businessId: String,
    val businessName: String,
    val engineerId: String? = null,
    val permissions: List<String> = emptyList()
)
