package uk.co.selvenex.app.data

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import office.OfficeServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.selvenex.app.api.ApiJob
import uk.co.selvenex.app.api.PlumberApi
import uk.co.selvenex.app.auth.GoogleAuth
import uk.co.selvenex.app.model.Visit
import uk.co.selvenex.app.sync.SyncQueue

/**
 * The store's live jobs against the office stand-in (stubs/office), signed in with its test accounts:
 * Dan owns "Dan’s Plumbing & Heating" and is an engineer at "West Bristol Heating", James is an engineer of
 * Dan's, Nia belongs to no business.
 */
@RunWith(RobolectricTestRunner::class)
class LiveStoreTest {

    /**
     * JUnit makes a new folder before each test and removes it after, so a store named like one in
     * an earlier test still starts with no saved files. The get: target puts the rule annotation
     * on the getter, where JUnit looks for it.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * This is the address OfficeServer.start binds by default, and store and record use it unless
     * given another URL.
     */
    private val office = "http://127.0.0.1:8765"
    /**
     * This also names the files of the owner's store, so a second store made with this name shares
     * the first one's saved day and queue.
     */
    private val dan = "dan@selvenex.test"

    /** The sign-in stand-in keeps its user for the JVM: the next test class starts signed out. */
    @After
    fun signOut() = GoogleAuth.signOut()

    @Before
    fun resetOffice() {
        OfficeServer.start()
        // Reloading also clears the answers remembered by Idempotency-Key, so a key used in an
        // earlier test is never replayed.
        OfficeServer.reset()
    }

    /** A store whose saved day and queue are the files named [name], talking to the office at [url]. */
    private fun store(name: String, url: String = office) =
        WorkdayStore(File(folder.root, "$name.json"), SyncQueue(File(folder.root, "$name-queue.json")), LiveRepository(PlumberApi(url)))

    /**
     * Signs in and returns a store already loaded from the office. The store's files are named
     * after the email, so each account keeps its own day and queue.
     */
    private suspend fun signIn(email: String): WorkdayStore {
        GoogleAuth.signInTestAccount(email, "test-password")
        // loadLive has to run after the sign-in, because every office call it makes carries the
        // signed-in user's token. An account the office refuses leaves its message in error, which
        // the second test reads.
        return store(email).also { it.loadLive() }
    }

    /** Runs [act], letting the store flush on this scope, and waits for the flush and the reload after it. */
    private suspend fun CoroutineScope.flushed(store: WorkdayStore, act: () -> Unit) {
        // The store launches its flush on this scope, so the flush runs as a child of the test's
        // runBlocking.
        store.flushScope = this
        act()
        // Polls every 20 ms while the store reports it is syncing. If it is still syncing after 20
        // seconds, withTimeout throws and the test fails.
        withTimeout(20_000) { while (store.syncing) delay(20) }
    }

    /** The office's own record, read as the signed-in user. */
    private suspend fun record(path: String): JsonObject =
        PlumberApi(office).get("/businesses/b-dan/$path", JsonObject.serializer())

    @Test
    fun weekLoadsForOwnerAndEngineerAcrossPagesAndBusinesses() = runBlocking<Unit> {
        // The owner account signs in to its own business first, so the role is owner.
        val owner = signIn(dan)
        assertNull(owner.error)
        assertEquals("owner", owner.day.role)
        // Six visits over pages of two; the draft is left out.
        assertEquals(6, owner.day.visits.size)
        // Today's three visits come back in this order; the assistant test lists the same three at
        // 09:00, 11:30 and 14:00.
        assertEquals(listOf("v-rachel", "v-patel", "v-mitchell"), owner.day.visits.filter { it.date == owner.today }.map { it.id })
        val rachel = owner.visit("v-rachel")!!
        assertEquals(listOf("Rachel Turner", "18 Oak Road, Bristol · BS7 8AB", "09:00", "Dan Hughes"),
            listOf(rachel.customer, rachel.address, rachel.time, rachel.engineer))
        assertEquals(Visit.Status.Return, owner.visit("v-morgan-1")!!.status)
        assertEquals(listOf("b-dan", "b-west"), owner.day.businesses.map { it.id })
        assertTrue(owner.day.bookingLive)
        // Three booking requests wait on the owner at the start; holding one in the booking test
        // brings the count to two.
        assertEquals(3, owner.needsOwner)

        // Switching reloads the week for the other business, where the same account is only an
        // engineer. The role and visits change, and no booking requests are listed.
        owner.switchBusiness("b-west")
        assertEquals(listOf("West Bristol Heating", "engineer"), listOf(owner.day.businessName, owner.day.role))
        assertEquals(listOf("v-harris"), owner.day.visits.map { it.id })
        assertFalse(owner.day.bookingLive)
        assertTrue(owner.requests.isEmpty())

        // Signing in as another account replaces the user that every later call carries, and its
        // store has its own files.
        val engineer = signIn("james@selvenex.test")
        assertEquals("engineer", engineer.day.role)
        // The engineer of the owner's business sees only two of the week's visits, where the owner
        // sees six.
        assertEquals(listOf("v-morgan-1", "v-patel"), engineer.day.visits.map { it.id })
    }

    @Test
    fun accountWithoutBusinessOrUnknownToTheOfficeIsNamed() = runBlocking<Unit> {
        // The office lists no membership for this account, so the store reports that itself and
        // stays out of live mode.
        val nia = signIn("nia@selvenex.test")
        assertEquals("This account has no business yet. Set one up in the office first.", nia.error)
        assertFalse(nia.live)
        // An email the office has no user for is refused with 401, and the office's own message
        // becomes the store's error.
        assertEquals("This account isn’t known to the office.", signIn("someone@example.com").error)
    }

    @Test
    fun testVisitIsBookedForTodayAndShowsAfterReload() = runBlocking<Unit> {
        val owner = signIn(dan)
        // createTestVisit makes the visit on the office, where it is created as a draft and then
        // scheduled. The test reloads the week before looking for it, since the week leaves drafts
        // out.
        owner.createTestVisit()
        owner.loadLive()
        // The test visit copies the title of v-rachel's visit, so it is told apart by id.
        val made = owner.day.visits.single { it.title == "Noisy boiler · diagnostic visit" && it.id != "v-rachel" }
        assertEquals(listOf(owner.today, "Rachel Turner", Visit.Status.Scheduled, "t-attendance"),
            listOf(made.date, made.customer, made.status, made.api?.templateId))
        // Its time is checked only for the half hour.
        assertTrue(made.time.endsWith(":30"))
    }

    @Test
    fun startRecordReportWithPhotoAndCloseJobGoThroughTheQueue() = runBlocking<Unit> {
        // start goes through the queue. The office moves a scheduled visit to in_progress only
        // when the start carries the visit's current version.
        val owner = signIn(dan)
        flushed(owner) { owner.start("v-rachel") }
        assertEquals("in_progress", record("visits/v-rachel")["state"]!!.jsonPrimitive.content)

        // The acknowledgement becomes a note on the visit, carrying a service record number after
        // SR- and the acknowledger's name and role.
        flushed(owner) { owner.createRecord("v-rachel", true, "Rachel Turner", "owner", "", null) }
        val note = record("visits/v-rachel")["notes"]!!.jsonArray.single().jsonObject["text"]!!.jsonPrimitive.content
        assertTrue(note, note.startsWith("Service record SR-") && note.endsWith("Acknowledged by Rachel Turner (owner)."))

        owner.edit("v-rachel") { it.copy(note = "Pump mounting tightened.", closeJob = false) }
        // The template needs a finished work photo for a completed outcome, so the store names
        // what is missing and refuses to save before anything is sent.
        assertEquals(listOf("finished work"), owner.missingEvidence("v-rachel", Visit.Status.Completed))
        assertEquals("Your office’s report template needs a finished work photo for this outcome.", owner.saveOutcome("v-rachel"))
        val photo = folder.newFile("pump.jpg").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        owner.addPhoto("v-rachel", photo.path, "finished work")
        assertTrue(owner.missingEvidence("v-rachel", Visit.Status.Completed).isEmpty())
        // saveOutcome answers null once the save is accepted on the phone; the photo upload and
        // the report reach the office in the flush that follows.
        flushed(owner) { assertNull(owner.saveOutcome("v-rachel")) }
        assertNull(owner.error)
        // Nothing is left in the queue once the flush and the reload are done.
        assertEquals(0, owner.waiting)
        // In the office's record, the start took the visit from version 1 to 2, the note was added
        // without a new version, and the report took it to 3.
        val ended = record("visits/v-rachel")
        assertEquals("work_finished", ended["outcome"]!!.jsonPrimitive.content)
        assertEquals(1, ended["report"]!!.jsonObject["evidenceIds"]!!.jsonArray.size)
        // The week came back from the office: start and report each raised the visit's version.
        assertEquals(3L, owner.visit("v-rachel")!!.api!!.version)

        // The office completes a job only while none of its visits is scheduled or in progress,
        // and v-rachel has ended by now.
        flushed(owner) { assertNull(owner.closeJob("v-rachel")) }
        assertEquals("completed", PlumberApi(office).get("/businesses/b-dan/jobs/j-rachel", ApiJob.serializer()).state)
    }

    @Test
    fun refusedReportIsShownAndASendThatFailsStaysQueued() = runBlocking<Unit> {
        val owner = signIn(dan)
        // A report for a visit that was never started: the office refuses it, and the refusal is shown.
        val photo = folder.newFile("radiator.jpg").apply { writeBytes(ByteArray(500) { 7 }) }
        // The photo is added and the outcome saved on a visit that was never started.
        owner.addPhoto("v-patel", photo.path, "finished work")
        owner.edit("v-patel") { it.copy(closeJob = false) }
        // saveOutcome still answers null, because the refusal only arrives during the flush as a
        // rejected receipt. The store then shows the office's message as its error.
        flushed(owner) { assertNull(owner.saveOutcome("v-patel")) }
        assertEquals("Start the visit before reporting it; it is scheduled.", owner.error)
        assertEquals("scheduled", record("visits/v-patel")["state"]!!.jsonPrimitive.content)

        // The same phone with the office out of reach: the start stays queued, and billing names the cause.
        val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        // This store has the same name as the signed-in one, so it works on the owner's saved day
        // and queue file.
        val offline = store(dan, "http://127.0.0.1:$closed")
        flushed(offline) { offline.start("v-wilson") }
        // The start could not be delivered and waits in the queue.
        assertEquals(1, offline.waiting)
        // Billing is not queued: it fails at once and returns the connection message.
        assertEquals("No connection to the office. Check your signal and try again.", offline.billVisit("v-wilson", "Tap repair", 8500))

        // Back in reach, the queued start is delivered.
        val online = store(dan)
        // flush is called directly, on the flushScope that flushed sets.
        flushed(online) { online.flush() }
        assertEquals(0, online.waiting)
        assertEquals("in_progress", record("visits/v-wilson")["state"]!!.jsonPrimitive.content)
    }

    @Test
    fun returnVisitIsBookedOnTheSameJob() = runBlocking<Unit> {
        val owner = signIn(dan)
        flushed(owner) { owner.start("v-rachel") }
        // A return outcome carries the next step the office is to act on.
        owner.edit("v-rachel") { it.copy(outcome = Visit.Status.Return, nextStep = "Replacement diverter valve on order.") }
        flushed(owner) { assertNull(owner.saveOutcome("v-rachel")) }
        assertEquals(Visit.Status.Return, owner.visit("v-rachel")!!.status)

        // today is an ISO date string, so the day after it parses and prints in the same form.
        val tomorrow = LocalDate.parse(owner.today).plusDays(1).toString()
        // bookReturn adds a visit to the same job. The office takes new visits only on an open
        // job, and this one was never closed.
        flushed(owner) { assertNull(owner.bookReturn("v-rachel", tomorrow, "10:00", "Dan Hughes")) }
        assertNull(owner.error)
        // Exactly one return visit is in the week after the booking.
        val back = owner.day.visits.single { it.kind == Visit.Kind.Return }
        // The title is the original visit's title after "Return visit · ".
        assertEquals(listOf(tomorrow, "10:00", "j-rachel", "Dan Hughes", "Return visit · Noisy boiler · diagnostic visit"),
            listOf(back.date, back.time, back.jobId, back.engineer, back.title))
    }

    @Test
    fun visitIsBilledOnceAndPaidInTwoPartsThenRefused() = runBlocking<Unit> {
        val owner = signIn(dan)
        // The amount is 9500 pence, or £95.00. The invoice's balance equals its total until a
        // payment is recorded.
        assertNull(owner.billVisit("v-rachel", "Diagnostic attendance", 9500))
        // A retry finds the invoice it made rather than billing twice.
        assertNull(owner.billVisit("v-rachel", "Diagnostic attendance", 9500))
        // INV-0001 is the first number the office hands out; it numbers invoices as it sends them.
        val sent = owner.work("v-rachel").bill!!
        assertEquals(listOf("INV-0001", "sent", 9500L), listOf(sent.number, sent.state, sent.balancePence))

        // 9500 − 5000 leaves 4500, so the invoice stays sent and becomes partially paid.
        assertNull(owner.recordPayment("v-rachel", 5000, "cash"))
        assertEquals("partially_paid" to 4500L, owner.work("v-rachel").bill!!.let { it.paymentStatus to it.balancePence })
        // The remaining 4500 brings the balance to 0, which marks the invoice paid in both its
        // state and its payment status.
        assertNull(owner.recordPayment("v-rachel", 4500, "bank_transfer"))
        assertEquals("paid" to 0L, owner.work("v-rachel").bill!!.let { it.paymentStatus to it.balancePence })
        assertTrue(owner.work("v-rachel").paid)
        // The office checks the invoice's state before the amount, so a paid invoice refuses any
        // further payment with this message.
        assertEquals("This invoice is already paid in full.", owner.recordPayment("v-rachel", 100, "cash"))
    }

    @Test
    fun bookingRequestsAreHeldAndDeclinedAtTheVersionRead() = runBlocking<Unit> {
        val owner = signIn(dan)
        // These are the three open requests, in data-file order.
        assertEquals(listOf("br-leak", "br-service", "br-quote"), owner.requests.map { it.id })
        // The detail read carries the candidate and the messages, which the list leaves out, and
        // the version to act at.
        val leak = owner.bookingDetail("br-leak")
        assertEquals("Tom Price", leak.candidate?.job?.customerName)
        assertEquals(2, leak.messages.size)

        // Holding moves the request to awaiting_customer and raises its version, so one fewer
        // request needs the owner.
        assertNull(owner.acknowledge("br-leak", leak.version))
        assertEquals("awaiting_customer", owner.requests.first { it.id == "br-leak" }.status)
        assertEquals(2, owner.needsOwner)
        // The request moved on since it was read: a second hold at that version is refused.
        assertEquals("This request changed since you opened it. Reload it and try again.", owner.acknowledge("br-leak", leak.version))

        val service = owner.bookingDetail("br-service").version
        // Declining at the version read succeeds, and the request leaves the list.
        assertNull(owner.decline("br-service", service, "Fully booked that week."))
        assertEquals(listOf("br-leak", "br-quote"), owner.requests.map { it.id })
        // The version is checked before the state, so the stale version is what gets refused, not
        // the decline already made.
        assertEquals("This request changed since you opened it. Reload it and try again.", owner.decline("br-service", service, "Fully booked."))
    }

    @Test
    fun assistantAnswersFromTheRecordsAndNewChatStartsAfresh() = runBlocking<Unit> {
        val owner = signIn(dan)
        // The assistant answers by keyword: "visits" and "today" pick today's visits. With a
        // one-day period, each visit is labelled by its time alone.
        val visits = owner.ask("How many visits today?")
        assertEquals(listOf("user", "assistant"), visits.map { it.authorKind })
        // last() is the assistant's reply, which follows the user's question.
        assertEquals("3 visits today.", visits.last().text)
        assertEquals(listOf("09:00 · Rachel Turner", "11:30 · Mrs Patel", "14:00 · Sarah Mitchell"),
            visits.last().output!!.blocks.last().records.map { it.label })

        // Billing v-rachel gives the invoice question exactly one open invoice.
        assertNull(owner.billVisit("v-rachel", "Diagnostic attendance", 9500))
        // "unpaid" contains "paid", which picks the invoices topic. The conversation continues, so
        // its two new messages follow the first two.
        val invoices = owner.ask("Is anything unpaid?")
        assertEquals(4, invoices.size)
        // Only sent invoices count as open: 9500 pence outstanding, shown as £95.00.
        assertEquals("1 open invoice, £95.00 outstanding.", invoices.last().text)

        // A new conversation starts, so the next answer comes without the earlier messages.
        owner.newAsk()
        val requests = owner.ask("Any booking requests?")
        assertEquals(2, requests.size)
        // None of the three open requests is awaiting the customer in this test, so all three need
        // the owner.
        assertEquals("3 booking requests open, 3 needing you.", requests.last().text)
    }
}
