/*
 * Serializable pair of an optional job and visit; missing fields decode as null.
 */
package uk.co.selvenex.app.api

import kotlinx.serialization.Serializable

@Serializable data class Candidate(
    val job: CandidateJob? = null,
    val visit: CandidateVisit? = null
)
