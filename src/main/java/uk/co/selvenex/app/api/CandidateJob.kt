package uk.co.selvenex.app.api

import kotlinx.serialization.Serializable

/**
 * The job a booking request would become; a missing customer name decodes as null.
 */
@Serializable
data class CandidateJob(
    val customerName: String? = null,
)
