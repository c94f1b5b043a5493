package uk.co.selvenex.app.ui.visit

import androidx.compose.runtime.MutableState
import uk.co.selvenex.app.data.WorkdayStore
import uk.co.selvenex.app.model.Visit

// Bills the visit from the in-screen form: the trimmed description and the amount in
// pence go to [WorkdayStore.billVisit], whose answer becomes the problem notice; the
// busy flag is cleared afterwards.
internal suspend fun billVisitFromForm(
    store: WorkdayStore,
    v: Visit,
    description: MutableState<String>,
    amount: MutableState<String>,
    problem: MutableState<String?>,
    busy: MutableState<Boolean>,
    pence: (String) -> Long,
) {
    // Only the description is trimmed; the raw amount text goes to pence. The answer replaces any
    // earlier notice, so null clears it.
    problem.value = store.billVisit(v.id, description.value.trim(), pence(amount.value))
    busy.value = false
}
