/*
 * Serializable visit data whose four string fields each default to null when missing.
 */
package uk.co.selvenex.app.api

import kotlinx.serialization.Serializable

@Serializable
data class CandidateVisit(
    val start: String? = null,
    val end: String? = null,
    val reason: String? = null,
    val engineerId: String? = null,
)
