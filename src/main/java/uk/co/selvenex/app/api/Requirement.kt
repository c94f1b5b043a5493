package uk.co.selvenex.app.api

import kotlinx.serialization.Serializable

/** What must be supplied for an outcome: summary, reason and evidence. */
@Serializable data class Requirement(
    val outcome: String,
    val summaryRequired: Boolean = true,
    val reasonRequired: Boolean = false,
    val evidence: List<Evidence> = emptyList(),
)
