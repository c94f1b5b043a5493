/*
 * Serializable record with required id and address; label defaults to null when absent.
 */
package uk.co.selvenex.app.api

import kotlinx.serialization.Serializable

@Serializable
data class ApiProperty(
    val id: String,
    val label: String? = null,
    val address: Address,
)
