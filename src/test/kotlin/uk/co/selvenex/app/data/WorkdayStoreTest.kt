/*
 * Checks the example day that WorkdayStore runs without the office. Each test gets a new temporary
 * directory, a store whose saved day and sync queue live there, and startDemo's example loaded
 * into it. Tests act through the store's methods and read the day, each visit's work, the toast,
 * the receipts and the outbox. setConnection(false) stands for a lost signal: work is held and
 * counted in waiting until setConnection(true). A non-null answer from an action is its refusal
 * message. The last test drives SyncQueue alone, reading its file back through new instances.
 */
package uk.co.selvenex.app.data

import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.selvenex.app.api.PlumberApi
import uk.co.selvenex.app.model.Visit
import uk.co.selvenex.app.model.Work
import uk.co.selvenex.app.sync.SyncQueue

/** The example day through a real WorkdayStore on a temp file. */
@RunWith(RobolectricTestRunner::class)
class WorkdayStoreTest {
    private lateinit var dir: File
    private lateinit var store: WorkdayStore

    /**
     * Stores built here all read and write the same two files, which is how the restart check sees
     * the saved day.
     */
    private fun newStore() = WorkdayStore(
        File(dir, "day.json"), SyncQueue(File(dir, "queue.json")),
        LiveRepository(PlumberApi("http://127.0.0.1:9")),
    )

    @Before
    fun setUp() {
        // A fresh directory per test means no saved day or queue carries over between tests.
        dir = Files.createTempDirectory("store").toFile()
        store = newStore()
        // Every test starts from the example day, with the owner acting.
        store.startDemo()
    }

    private fun work(id: String) = store.work(id)

    @Test
    fun exampleDayAndActingAsEachPerson() {
        // The owner's example day has five visits, three of them today.
        assertEquals(5, store.day.visits.size)
        assertTrue(store.owner)
        assertEquals(3, store.day.visits.count { it.date == store.today })
        // Acting as the engineer swaps in their day: seven visits, with the patel visit assigned
        // to them.
        store.actAs("James")
        assertFalse(store.owner)
        assertEquals("James", store.day.me)
        assertEquals(7, store.day.visits.size)
        assertEquals("James", store.visit("patel")!!.engineer)
        assertEquals("Acting as James.", store.toast)
        // The team variant acts as the owner with the team view; the toast uses the name without
        // the suffix.
        store.actAs("Dan (team)")
        assertTrue(store.owner && store.day.team)
        assertEquals("Acting as Dan.", store.toast)
        // The day survives a restart of the app.
        assertEquals(store.day, newStore().day)
    }

    @Test
    fun startingAVisit() {
        store.start("rachel")
        assertEquals(Visit.Status.Active, store.visit("rachel")!!.status)
        assertTrue(work("rachel").started)
        // Offline, the start of the sarah visit waits in the outbox, labelled with the customer
        // and "arrival".
        store.setConnection(false)
        store.start("sarah")
        assertEquals(listOf("Sarah Mitchell · arrival"), store.day.outbox.map { it.label })
    }

    @Test
    fun notesPhotosAppliancesAndTheReviewReopening() {
        store.edit("patel") { it.copy(note = "Flue checked") }
        store.addPhoto("patel", "/p/1.jpg", "Before")
        store.addPhoto("patel", "/p/2.jpg", "After")
        // Photos are removed by path, which leaves only the second.
        store.removePhoto("patel", "/p/1.jpg")
        assertEquals(listOf(Work.Photo("/p/2.jpg", "After")), work("patel").photos)
        // Appliances are numbered in the order they are added, so the second is Appliance 2.
        repeat(5) { store.addAsset("patel") }
        assertEquals(5, work("patel").assets.size)
        assertEquals("Appliance 2", work("patel").assets[1].name)

        // These arguments acknowledge as the customer with no refusal reason. The day then keeps
        // one record, whose id is the work's docId.
        store.createRecord("patel", true, "Mrs Patel", "Customer", "", null)
        assertTrue(work("patel").recordReady && work("patel").ack)
        val record = store.day.records.single()
        assertEquals(work("patel").docId, record.id)
        assertEquals("Flue checked", record.note)
        // A changed reading reopens the review of a service record; a photo doesn't touch it.
        store.addPhoto("patel", "/p/3.jpg", "After")
        assertTrue(work("patel").recordReady)
        // Dropping the first appliance changes the readings, which clears ready, acknowledgement
        // and review together.
        store.edit("patel") { it.copy(assets = it.assets.drop(1)) }
        assertFalse(work("patel").recordReady || work("patel").ack || work("patel").reviewed)
    }

    @Test
    fun savingAnOutcomeChecksItsRulesInOrder() {
        // A return outcome without a next step is refused first.
        store.edit("rachel") { it.copy(outcome = Visit.Status.Return) }
        assertEquals("Add the next step so Office knows what to do.", store.saveOutcome("rachel"))
        store.edit("rachel") { it.copy(nextStep = "Order a valve") }
        assertNull(store.saveOutcome("rachel"))
        assertEquals(Visit.Status.Return, store.visit("rachel")!!.status)
        assertEquals("Order a valve", work("rachel").nextStep)
        // Receipts are newest first, so the return just saved heads the list.
        assertEquals("Rachel Turner · follow-up needed", store.day.receipts.first().title)

        // The patel visit has no record yet, so its save is refused until one is made.
        assertEquals("Review the service record and record acknowledgement first.", store.saveOutcome("patel"))
        // Acknowledgement can be declined, with a reason in place of a name and role.
        store.createRecord("patel", false, "", "", "Not at home", null)
        assertNull(store.saveOutcome("patel"))
        assertTrue(work("patel").closeJob && work("patel").saved)
        // With the job closed, the next stage is payment.
        assertEquals("Pay", work("patel").stage)
        // bathroom saves, but its job stays open.
        assertNull(store.saveOutcome("bathroom"))
        assertFalse(work("bathroom").closeJob)

        // An engineer finishing a paid visit hands billing to the owner, once.
        store.actAs("James")
        store.createRecord("patel", true, "Mrs Patel", "Customer", "", null)
        // When the engineer saves, the job is not closed.
        assertNull(store.saveOutcome("patel"))
        assertFalse(work("patel").closeJob)
        // Clearing saved lets the same outcome be saved a second time, which must not add a second
        // billing decision.
        store.edit("patel") { it.copy(saved = false) }
        store.saveOutcome("patel")
        val billing = store.day.decisions.filter { it.type == "attendance-billing" }
        assertEquals(1, billing.size)
        // The single billing decision is for 90.0.
        assertEquals(90.0, billing.single().amount, 0.0)
    }

    @Test
    fun sharingTheServiceRecordOnlineAndOffline() {
        store.createRecord("patel", true, "Mrs Patel", "Customer", "", null)
        val id = work("patel").docId!!
        // Online, sharing marks the record shared at once.
        store.shareRecord(id)
        assertTrue(store.day.records.single().shared)
        store.createRecord("rachel", true, "Rachel Turner", "Customer", "", null)
        store.setConnection(false)
        store.shareRecord(work("rachel").docId!!)
        // Offline, the record stays unshared and the toast says it waits in the outbox.
        assertFalse(store.day.records.last().shared)
        assertEquals("Saved to outbox. Not shared yet.", store.toast)
    }

    @Test
    fun invoiceThenADeclinedAndAConfirmedPayment() {
        store.sendInvoice("tap")
        // Sending an invoice that is already sent adds no second receipt.
        store.sendInvoice("tap")
        assertEquals(Work.Invoice.Sent, work("tap").invoice)
        assertEquals(1, store.day.receipts.count { it.title.contains("invoice sent") })
        // A declined card leaves the visit unpaid, and the toast starts with "Declined."
        store.paymentResult("tap", false, "card")
        assertFalse(work("tap").paid)
        assertTrue(store.toast!!.startsWith("Declined."))
        store.paymentResult("tap", true, "cash")
        assertTrue(work("tap").paid)
        // The newest receipt describes the cash payment.
        assertEquals("Cash receipt recorded.", store.day.receipts.first().detail)
    }

    @Test
    fun bookingAReturnChecksOverlapsAndConnection() {
        val today = store.today
        // 11:00 today is refused because it falls on a visit or within its 30-minute travel
        // allowance.
        assertEquals(
            "This overlaps a visit or its 30-minute travel allowance. Choose another slot.",
            store.bookReturn("rachel", today, "11:00", "Dan"),
        )
        // 16:00 is free. The booking is kept on the work as "date · time" and adds a visit whose
        // id ends in -return.
        assertNull(store.bookReturn("rachel", today, "16:00", "Dan"))
        assertEquals("$today · 16:00", work("rachel").returnBooked)
        assertEquals(Visit.Kind.Return, store.visit("rachel-return")!!.kind)
        store.setConnection(false)
        // Offline, no return can be booked, but the hand-back note is kept.
        assertEquals("Connect to book a return visit. The hand-back note is saved.", store.bookReturn("sarah", today, "18:00", "Dan"))
    }

    @Test
    fun closingTheOverallJob() {
        // rachel's outstanding work keeps its job open until its outcome is saved.
        assertEquals("Outstanding work keeps this job open.", store.closeJob("rachel"))
        store.saveOutcome("rachel")
        assertNull(store.closeJob("rachel"))
        assertEquals("Overall job complete", store.day.receipts.first().title)
        // bathroom's saved outcome leaves its job open, so closing is still refused.
        store.saveOutcome("bathroom")
        assertEquals("Outstanding work keeps this job open.", store.closeJob("bathroom"))
        store.actAs("James")
        // Only the owner closes the overall job.
        assertEquals("The owner closes the overall job.", store.closeJob("patel"))
    }

    @Test
    fun decisionsAreApprovedOnlyAtTheVersionShown() {
        store.setReply("callback", "Hi Noah, we'll come back at no charge.")
        // Approving at a version other than the one shown leaves the decision needing the owner;
        // only version 2 takes.
        store.approve("callback", 1)
        assertEquals("needs", store.day.decisions.first { it.id == "callback" }.status)
        store.approve("callback", 2)
        assertEquals("approved", store.day.decisions.first { it.id == "callback" }.status)
        // The reply set before approval becomes the newest receipt's detail.
        assertEquals("Hi Noah, we'll come back at no charge.", store.day.receipts.first().detail)
        store.approve("price-rachel", 1)
        // This decision moves to waiting on approval rather than to approved.
        assertEquals("waiting", store.day.decisions.first { it.id == "price-rachel" }.status)
        store.reject("overrun")
        assertEquals("rejected", store.day.decisions.first { it.id == "overrun" }.status)
    }

    @Test
    fun tellingTheOfficeYouAreLateRaisesOneScheduleDecision() {
        // The existing overrun decision is rejected first, so the late messages must raise a new
        // one.
        store.reject("overrun")
        store.officeSend("I'm running late at Rachel's")
        store.officeSend("Still running later than planned")
        // Two late messages raise only one open overrun decision.
        assertEquals(1, store.day.decisions.count { it.type == "overrun" && it.status == "needs" })
        assertEquals(4, store.day.messages.size)
        assertTrue(store.day.messages[1].text.contains("Needs you"))
        store.setConnection(false)
        // Offline, the message is not sent and the thread does not grow.
        store.officeSend("What is on today?")
        assertEquals(4, store.day.messages.size)
    }

    @Test
    fun workSavedOfflineIsDeliveredWhenTheSignalReturns() {
        store.setConnection(false)
        store.sendInvoice("tap")
        store.createRecord("patel", true, "Mrs Patel", "Customer", "", null)
        assertEquals(Work.Invoice.Queued, work("tap").invoice)
        assertTrue(store.day.records.single().queued)
        // Two items wait: the invoice and the record.
        assertEquals(2, store.waiting)
        store.setConnection(true)
        // Reconnecting delivers both: the queue empties, the invoice is sent, the record is no
        // longer queued, and a receipt says so.
        assertEquals(0, store.waiting)
        assertEquals(Work.Invoice.Sent, work("tap").invoice)
        assertFalse(store.day.records.single().queued)
        assertEquals("Queued items delivered", store.day.receipts.first().title)
    }

    @Test
    fun scenariosRestartTheirExample() {
        store.scenario("return")
        // The return scenario restarts with rachel active at the Finish stage and a Return outcome
        // already chosen.
        assertEquals(Visit.Status.Active, store.visit("rachel")!!.status)
        assertEquals("Finish", work("rachel").stage)
        assertEquals(Visit.Status.Return, work("rachel").outcome)
        store.scenario("engineer")
        assertEquals("James", store.day.me)
        store.scenario("offline")
        // The offline scenario starts without a connection.
        assertFalse(store.online)
    }

    @Test
    fun theSyncQueueKeepsOrderSurvivesAReloadAndKeepsAFailedEntry() = runBlocking {
        val file = File(dir, "q.json")
        // The queue persists to this file, so later instances read what earlier ones wrote.
        val queue = SyncQueue(file)
        queue.enqueue("visit.start", "a")
        queue.enqueue("visit.note", "b")
        queue.enqueue("visit.report", "c")
        val sent = mutableListOf<String>()
        // A new queue on the same file flushes in the order enqueued. The handler throws for c,
        // which stays queued while a and b are removed.
        SyncQueue(file).flush { if (it.target == "c") error("offline") else sent += it.target }
        assertEquals(listOf("a", "b"), sent)
        // A third instance reads the file and finds only the failed entry.
        assertEquals(listOf("c"), SyncQueue(file).pending.map { it.target })
    }
}
