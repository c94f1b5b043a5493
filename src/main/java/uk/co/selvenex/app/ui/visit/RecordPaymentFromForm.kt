package uk.co.selvenex.app.ui.visit

import androidx.compose.runtime.MutableState
import uk.co.selvenex.app.data.WorkdayStore
import uk.co.selvenex.app.model.Visit

// Logs a payment against the visit: the amount in pence and how it was received go to
// [WorkdayStore.recordPayment], whose answer becomes the problem notice; the busy flag
// is cleared afterwards.
internal suspend fun recordPaymentFromForm(
    store: WorkdayStore,
    v: Visit,
    method: String,
    amount: MutableState<String>,
    problem: MutableState<String?>,
    busy: MutableState<Boolean>,
    pence: (String) -> Long,
) {
    // Amount text goes to pence as typed; the answer replaces any earlier notice, so a null answer
    // clears it.
    problem.value = store.recordPayment(v.id, pence(amount.value), method)
    busy.value = false
}
