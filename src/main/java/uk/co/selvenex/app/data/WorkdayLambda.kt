package uk.co.selvenex.app.data

import uk.co.selvenex.app.model.Work
import uk.co.selvenex.app.model.Workday

/**
 * Forwards the captured values, together with the workday it is invoked on, to the store.
 */
private class WorkdayLambda(
    private val store: WorkdayStore,
    private val key: String,
    private val bill: Work.Bill,
    private val time: Long,
    private val otherBill: Work.Bill,
    private val note: String,
) : (Workday) -> Unit {
    /**
     * Invoking this passes the given workday to the store together with the values captured at
     * construction.
     */
    override fun invoke(workday: Workday) = store.applyWorkday(key, bill, time, otherBill, note, workday)
}
