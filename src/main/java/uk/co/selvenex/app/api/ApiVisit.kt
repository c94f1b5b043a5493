/*
 * A visit record serialized with kotlinx.serialization; absent optional fields take their
 * defaults.
 */
package uk.co.selvenex.app.api

import kotlinx.serialization.Serializable

/**
 * Decoding fails unless id, version, jobId, propertyId and state are present, since only those
 * fields have no default.
 */
@Serializable
data class ApiVisit(
    val id: String,
    val version: Long,
    val jobId: String,
    val propertyId: String,
    val state: String,
    val description: String = "",
    val schedule: Schedule? = null,
    val access: Access? = null,
    val assignments: List<Assignment> = emptyList(),
    val templateId: String? = null,
    val templateVersion: Long? = null,
    val outcome: String? = null
)
