package uk.co.selvenex.app.model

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
