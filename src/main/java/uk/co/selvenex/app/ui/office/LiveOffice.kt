package uk.co.selvenex.app.ui.office

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import uk.co.selvenex.app.api.BookingDetail
import uk.co.selvenex.app.api.CandidateJob
import uk.co.selvenex.app.data.WorkdayStore

// Accepts the request and, if the store reported no problem, tells the user the slot is held.
internal fun acknowledgeBlock(
    store: WorkdayStore,
    d: BookingDetail,
    job: CandidateJob?,
    problem: MutableState<String?>,
    busy: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    problem.value = store.acknowledge(d.id, d.version)
    busy.value = false
    if (problem.value == null) {
        // busy is cleared whatever the outcome. The full customer name is used, or "The customer"
        // when job or its name is null.
        store.say(
            "Holding " + whenOf(d.visit?.start) + ". " +
                (job?.customerName ?: "The customer") + " is asked to confirm."
        )
    }
}

// Declines the request with a reason and, if the store reported no problem, confirms it to the user.
internal fun declineBlock(
    store: WorkdayStore,
    d: BookingDetail,
    reason: String,
    job: CandidateJob?,
    problem: MutableState<String?>,
    declining: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    problem.value = store.decline(d.id, d.version, reason)
    declining.value = false
    if (problem.value == null) {
        // Only the first word is used: "Ann Lee" gives "Ann", and a name without a space is used
        // whole.
        store.say(
            "Declined. " + (job?.customerName?.substringBefore(' ') ?: "They") +
                " will see why on their booking link."
        )
    }
}

/**
 * Nothing runs until a scope launches the returned block.
 */
internal fun refreshRequestsBlock(store: WorkdayStore): suspend CoroutineScope.() -> Unit = {
    store.refreshRequests()
}
