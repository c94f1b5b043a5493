/*
 * Kotlinx-serializable model of the work walkthrough, with nested bill, invoice and photo types;
 * every Work field has a default, so a bare Work() is a valid starting state and fields missing
 * from decoded input take those defaults.
 */
package uk.co.selvenex.app.model

import kotlinx.serialization.Serializable

// State of the work walkthrough at the end of a visit. Pure data.
@Serializable
data class Work(
    val started: Boolean = false,
    val stage: String = "Work",
    val note: String = "",
    val photos: List<Photo> = emptyList(),
    val outcome: Visit.Status = Visit.Status.Completed,
    val nextStep: String = "",
    val responsible: String = "",
    val closeJob: Boolean = true,
    val saved: Boolean = false,
    val assets: List<Asset> = emptyList(),
    val asset: Int = 0,
    val reviewed: Boolean = false,
    val recordReady: Boolean = false,
    val ack: Boolean = false,
    val docId: String? = null,
    val invoice: Invoice = Invoice.None,
    val paid: Boolean = false,
    val jobComplete: Boolean = false,
    val returnBooked: String? = null,
    // Null until a bill exists.
    val bill: Bill? = null
) {
    /**
     * Amounts are whole pence held in Long; only id is required, and state and paymentStatus are
     * free strings starting at "draft" and "unpaid".
     */
    @Serializable
    data class Bill(
        val id: String,
        val number: String? = null,
        val state: String = "draft",
        val totalPence: Long = 0,
        val balancePence: Long = 0,
        val paymentStatus: String = "unpaid"
    )

    /**
     * Serialized by constant name, so renaming a constant stops stored values from decoding.
     */
    @Serializable
    enum class Invoice { None, Queued, Sent }

    /**
     * Only path and category are required; a new photo starts with no mediaId and uploaded false.
     */
    @Serializable
    data class Photo(
        val path: String,
        val category: String,
        val mediaId: String? = null,
        val uploaded: Boolean = false
    )
}
