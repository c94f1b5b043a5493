package uk.co.selvenex.app.model

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing when decoding; the others, such as id, date, time and
 * engineer, are required.
 */
@Serializable
data class Visit(
    val id: String,
    val jobId: String,
    val customer: String,
    val address: String,
    val title: String,
    val date: String,
    val time: String,
    val minutes: Int = 60,
    val engineer: String,
    val status: Status = Status.Scheduled,
    val fee: Double = 0.0,
    val feeLabel: String = "",
    val brief: String = "",
    val access: String = "",
    val appliance: String = "",
    val previous: String? = null,
    val kind: Kind = Kind.Repair,
    val parentId: String? = null,
    val phone: String? = null,
    val api: Api? = null
) {
    /**
     * Completed, Return and NoAccess are the final statuses, and done checks exactly these three,
     * so a new final status must be added there too.
     */
    @Serializable
    enum class Status { Scheduled, Travelling, Active, Completed, Return, NoAccess }

    /**
     * Kind.Return is separate from Status.Return: one is the type of visit, the other an outcome.
     */
    @Serializable
    enum class Kind { Repair, Service, Install, Return }

    @Serializable
    data class Api(
        val businessId: String,
        val version: Long,
        val templateId: String?,
        val templateVersion: Long?,
        val engineerId: String?
    )

    /** True once the visit has reached a final status. */
    val done: Boolean get() = status == Status.Completed || status == Status.Return || status == Status.NoAccess

    val window: String get() = "$time–${endTime(time, minutes)}"

}


/** Adds [minutes] to an "HH:mm" time, wrapping past midnight; "" if [t] is too short. */
fun endTime(t: String, minutes: Int): String {
    if (t.length < 5) return ""
    // Characters 0-1 and 3-4 must be digits, or toInt throws.
    val n = t.substring(0, 2).toInt() * 60 + t.substring(3, 5).toInt() + minutes
    // Hours wrap modulo 24, so "23:30" plus 45 gives 1455 minutes, formatted as "00:15".
    return "%02d:%02d".format(n / 60 % 24, n % 60)
}

/** A booking's progress, shown on the boards so each visit reads at a glance. */
val Visit.Status.label: String
    get() = when (this) {
        Visit.Status.Scheduled -> "Scheduled"
        Visit.Status.Travelling -> "On the way"
        Visit.Status.Active -> "In progress"
        Visit.Status.Completed -> "Visit complete"
        Visit.Status.Return -> "Return visit needed"
        Visit.Status.NoAccess -> "No access"
    }
