/*
 * Serializable template record; omitted fields default to version 1, empty title, no requirements.
 */
package uk.co.selvenex.app.api

import kotlinx.serialization.Serializable

@Serializable
data class ApiTemplate(
    val id: String,
    val version: Long = 1L,
    val title: String = "",
    val outcomeRequirements: List<Requirement> = emptyList()
)
