/*
 * Drives the app from its launcher Activity against the local OfficeServer, which is started and
 * reset before each test. Tests sign in with test accounts by email and password, act through taps
 * and typing, and then check both the screen and the server. They read the server through blocking
 * PlumberApi GETs for business b-dan. Because the app sends its changes off the main thread,
 * server checks poll inside waitUntil, and synced() holds further taps until the sync strip has
 * cleared.
 */
package uk.co.selvenex.app

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import office.OfficeServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.Shadows.shadowOf
import uk.co.selvenex.app.api.ApiJob
import uk.co.selvenex.app.api.ApiVisit
import uk.co.selvenex.app.api.PlumberApi
import uk.co.selvenex.app.model.Visit

/** The app from its launcher Activity against the office stand-in (stubs/office) on this machine. */
class LiveAppTest : AppTest() {

    /**
     * Runs before each test, so state changed on the server by one test is reset for the next.
     */
    @Before
    fun office() {
        OfficeServer.start()
        OfficeServer.reset()
    }

    /**
     * Every test account shares one password; only the email picks the account.
     */
    private fun signIn(email: String) {
        type("Email", email)
        type("Password", "test-password")
        tap("Sign in with test account")
    }

    /** Waits until the queue is sent and the week reloaded, so the sync strip no longer moves the screen. */
    private fun synced() = rule.waitUntil(20_000) {
        // Checks every node containing "waiting to sync"; the wait ends when none remain and fails
        // after 20 seconds.
        rule.onAllNodesWithText("waiting to sync", substring = true).fetchSemanticsNodes().isEmpty()
    }

    /**
     * Each call blocks on one GET to the office API, so polling it inside waitUntil sends a
     * request per check.
     */
    private fun officeVisit(id: String) = runBlocking { PlumberApi(BuildConfig.OFFICE_API_URL).get("/businesses/b-dan/visits/$id", ApiVisit.serializer()) }
    private fun officeJob(id: String) = runBlocking { PlumberApi(BuildConfig.OFFICE_API_URL).get("/businesses/b-dan/jobs/$id", ApiJob.serializer()) }

    @Test
    fun opensOnSignInWithTheOfficeRunning() {
        shows("Sign in with test account")
        // Prints the whole semantics tree to the test output.
        println("First screen:\n" + rule.onRoot().printToString())
    }

    @Test
    fun testAccountSignInOpensTheLiveWeekAndAnUnknownAccountIsRefused() {
        signIn("stranger@selvenex.test")
        // An unknown email gets the refusal text, and the D menu leads back to sign-in for a known
        // account.
        shows("This account isn’t known to the office.")
        tap("D")
        tap("Back to sign in")
        signIn("dan@selvenex.test")
        shows("Rachel Turner")
        shows("Dan Hughes · Owner")
        assertEquals("live", day().mode)
        // Statuses come from the office: visit v-morgan-1 loads as Return.
        assertEquals(Visit.Status.Return, day().visits.first { it.id == "v-morgan-1" }.status)
    }

    @Test
    fun meSwitchesBusinessAndTheWebOfficeOpens() {
        signIn("dan@selvenex.test")
        tap("Office")
        tap("Web office")
        assertEquals("https://office.app.example/office", shadowOf(rule.activity).nextStartedActivity.dataString)
        tap("D")
        tap("West Bristol Heating")
        shows("Hot water cylinder fault")
        // Switching business saves the new name in the day, and the Office tab is then hidden.
        assertEquals("West Bristol Heating", day().businessName)
        gone("Office")
    }

    @Test
    fun aTestVisitIsCreatedWhenNothingIsBookedToday() {
        signIn("kim@selvenex.test")
        shows("No visits today.")
        tap("Create a test visit for today")
        shows("Noisy boiler · diagnostic visit")
        // After the test visit is made, every visit dated today belongs to just one engineer, the
        // signed-in account.
        assertEquals(listOf("Kim Ford"), day().visits.filter { it.date == day().today }.map { it.engineer }.distinct())
    }

    @Test
    fun theMapNumbersTodaysVisitsAndEstimatesTheDrives() {
        exampleDay()
        tap("Map")
        shows("About", substring = true)
        shows("≈", substring = true)
        // Walks the view tree one level at a time from the decor view. A level with no children
        // ends the sequence, and single() fails unless exactly one MapView is found.
        val map = generateSequence(listOf(rule.activity.window.decorView)) { views -> views.flatMap { v -> (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }.ifEmpty { null } }
            .flatten().filterIsInstance<MapView>().single()
        // Marker titles, in overlay order, pair each of today's visit times with its customer.
        assertEquals(listOf("09:00 · Rachel Turner", "11:30 · Mrs Patel", "14:00 · Sarah Mitchell"), map.overlays.filterIsInstance<Marker>().map { it.title })
    }

    @Test
    fun aLiveVisitIsReportedWithItsEvidenceItsJobClosedLaterBilledAndPaidInCash() {
        signIn("dan@selvenex.test")
        tap("Open job")
        tap("Call 07700 900522")
        assertEquals("tel:07700 900522", shadowOf(rule.activity).nextStartedActivity.dataString)
        tap("Start job")
        rule.waitUntil(20_000) { officeVisit("v-rachel").state == "in_progress" }
        synced()
        type("Attendance note", "Loose pump mounting tightened")
        tap("Finish")
        tap("Save outcome")
        // Without a finished-work photo, saving this outcome is refused; the photo is taken from
        // the Work tab.
        shows("Your office’s report template needs a finished work photo for this outcome.")
        tap("Work")
        takePhoto("finished work")
        tap("Finish")
        tap("Close the job when the outcome is saved")
        tap("Save outcome")
        rule.waitUntil(20_000) { officeVisit("v-rachel").state == "ended" }
        assertEquals("work_finished", officeVisit("v-rachel").outcome)
        synced()
        // Ending the visit leaves the office job open; only "Close the overall job" below turns it
        // completed.
        assertEquals("open", officeJob("j-rachel").state)

        tap("Open ongoing job")
        tap("Close the overall job")
        rule.waitUntil(20_000) { officeJob("j-rachel").state == "completed" }
        synced()
        tap("Back")

        tap("Open payment")
        type("Amount", "95")
        tap("Send bill")
        shows("INV-0001 · £95.00 · £95.00 left to pay")
        tap("Record payment")
        shows("Paid · Rachel’s visit is settled.")
        // Recording the cash payment marks work v-rachel as paid in the saved day.
        assertTrue(day().works.getValue("v-rachel").paid)
    }

    @Test
    fun workQueuedWithoutSignalIsFlushedToTheOffice() {
        signIn("dan@selvenex.test")
        startTheNextVisitWithoutSignal()
        // Offline, the start stays on the phone, so the office still has the visit scheduled until
        // signal returns and the queue is sent.
        assertEquals("scheduled", officeVisit("v-rachel").state)
        tap("D")
        tap("Turn signal back on")
        rule.waitUntil(20_000) { officeVisit("v-rachel").state == "in_progress" }
        shows("Everything synced")
    }

    @Test
    fun theLiveOfficeHoldsAndDeclinesRequestsAndAsksTheAssistant() {
        signIn("dan@selvenex.test")
        tap("Office")
        shows("Grace Ellis · BS6 6RW · handed to owner")
        tap("Leak under the kitchen sink")
        shows("customer: Water is coming through the cupboard under the sink.")
        tap("Hold this time")
        // The toast appears only after the office answers, so the test polls for its opening word
        // rather than checking once.
        rule.waitUntil(20_000) { toast()?.startsWith("Holding ") == true }
        tap("Booking requests")
        tap("Bathroom refit quote")
        tap("Decline with a reason")
        tap("Decline request")
        // Declining without a reason is refused on screen; once a reason is given, the request
        // drops out of the list.
        shows("Give the customer a reason for declining.")
        type("Reason", "We don’t quote refits")
        tap("Decline request")
        rule.waitUntil(20_000) { toast()?.startsWith("Declined.") == true }
        tap("Booking requests")
        gone("Bathroom refit quote")

        tap("Ask Office")
        type("Your question", "What is Rachel Turner booked for?")
        tap("Ask")
        shows("3 visits today.")
        // Exactly one node carries the answer, so the reply is not shown twice.
        assertEquals(1, rule.onAllNodesWithText("3 visits today.").fetchSemanticsNodes().size)
        // The stand-in's visits lie 0, 0, 0, 2, -3 and 2 days from today.
        val today = LocalDate.now(ZoneId.of("Europe/London"))
        // with(MONDAY) moves to the Monday of today's week, so this is next week's Monday. On a
        // Saturday the two +2 visits land on it and 2 are counted; on a Friday they land on Sunday
        // and none are.
        val monday = today.with(DayOfWeek.MONDAY).plusWeeks(1)
        val nextWeek = listOf(0L, 0L, 0L, 2L, -3L, 2L).count { today.plusDays(it) in monday..monday.plusDays(6) }
        type("Your question", "Who is booked in next week?")
        tap("Ask")
        shows("$nextWeek visits next week.")
        tap("New chat")
        // New chat returns to the starter prompt.
        shows("Ask about your own business: customers, jobs, bookings.")
    }
}
