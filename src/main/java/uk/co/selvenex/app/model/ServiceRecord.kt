package uk.co.selvenex.app.model

import kotlinx.serialization.Serializable

/** A service record for a visit: customer, assets serviced, engineer, signer details and notes.
 *  [signaturePath] may be null. */
@Serializable
data class ServiceRecord(
    val id: String,
    val visitId: String,
    val customer: String,
    val address: String,
    val engineer: String,
    val assets: List<Asset>,
    val note: String,
    val ack: Boolean,
    val signer: String,
    val capacity: String,
    val reason: String,
    val signaturePath: String?,
    val created: String,
    val queued: Boolean,
    val shared: Boolean = false,
)
