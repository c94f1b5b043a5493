/*
 * Runs the app on its example data from the launcher Activity, one flow per test. Each test starts
 * on the sign-in screen, enters the example day through exampleDay, then taps and types its way
 * through Me, Office, Tools or the scenarios sheet. Results are checked three ways: text on
 * screen, the workday file read back through day(), and activities the app started, taken from the
 * Robolectric shadow. Only the sign-in failure test swaps in NoProvider, through its own Config.
 */
package uk.co.selvenex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import android.content.Context
import android.content.Intent
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import java.util.concurrent.Executor
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The app on its example data, from the launcher Activity. */
class ExampleAppTest : AppTest() {

    @Test
    fun opensOnSignInAndExampleDataOpensTheExampleDay() {
        shows("Sign in with Google")
        exampleDay()
        shows("Rachel Turner")
        shows("Mrs Patel")
        // Before the restart, the saved day records mode "demo".
        assertEquals("demo", day().mode)
        // Started again, the app opens straight on the saved example day.
        rule.activityRule.scenario.recreate()
        shows("My jobs")
        gone("Sign in with Google")
    }

    /** This host's Credential Manager service never answers; a phone without a provider answers "no credential". */
    @Implements(CredentialManager::class)
    class NoProvider {
        /**
         * Posts a TYPE_NO_CREDENTIAL error through the caller's executor, so the app's error
         * callback runs instead of waiting for an answer that never comes.
         */
        @Implementation
        fun getCredential(
            context: Context, request: GetCredentialRequest, cancel: CancellationSignal?, executor: Executor,
            callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
        ) = executor.execute { callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No credentials available")) }
    }

    @Test
    @Config(shadows = [NoProvider::class])
    fun googleSignInShowsTheCredentialManagersError() {
        tap("Sign in with Google")
        // Matched as a substring, because only the message's opening words are fixed here;
        // afterwards the sign-in button is back for another try.
        shows("Couldn’t sign in:", substring = true)
        shows("Sign in with Google")
    }

    @Test
    fun meActsAsAnEngineerCopiesTheBookingLinkAndSignsOut() {
        exampleDay()
        tap("D")
        tap("Copy")
        assertEquals("https://app-host.example/chat/dans-plumbing", clipboard())
        assertToast("Booking link copied.")
        tap("Share")
        // Share starts a chooser, so the real share Intent is its EXTRA_INTENT, whose text puts a
        // lead-in sentence before the same link.
        val share = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Book a visit with Dan’s Plumbing: https://app-host.example/chat/dans-plumbing", share.getStringExtra(Intent.EXTRA_TEXT))
        // Picking another person saves them as me, and for them the Office tab is not shown.
        tap("James")
        shows("My jobs")
        gone("Office")
        assertEquals("James", day().me)
        tap("J")
        tap("Back to sign in")
        shows("Sign in with Google")
        // Going back to sign-in leaves the saved day with no visits.
        assertTrue(day().visits.isEmpty())
    }

    @Test
    fun officeApprovesADecisionChangesADraftAndChats() {
        exampleDay()
        tap("Office")
        // A node reads exactly "3" before the approval and "2" after it, and decision "callback"
        // is saved as "approved".
        shows("3")
        tap("Accept & send")
        shows("2")
        assertToast("Approved. Office has handled the next step.")
        assertEquals("approved", day().decisions.first { it.id == "callback" }.status)

        tap("Move Mrs Patel to 12:00?")
        tap("Change")
        tap("Edit text myself")
        type("Your message", "See you at noon.")
        tap("Save draft")
        shows("UPDATED DRAFT · V2")
        // Applying the hand-written version 2 stores it as the reply on decision "overrun" and
        // puts the newest receipt first in the list.
        tap("Apply & notify")
        assertEquals("See you at noon.", day().decisions.first { it.id == "overrun" }.reply)
        assertEquals("Mrs Patel moved to 12:00", day().receipts.first().title)

        tap("Chat")
        type("Talk to your office", "What is on today?")
        tap("Send")
        // The answer gives the moved visit at 12:00, so chat reads the schedule as changed by the
        // draft applied above.
        shows("Rachel Turner at 09:00, Mrs Patel at 12:00, Sarah Mitchell at 14:00.")
    }

    @Test
    fun toolsSearchManualsAndCalculateWithTheirChecks() {
        exampleDay()
        tap("Tools")
        tap("Manuals")
        // Every word must fit a single entry: "ecotec 832" keeps one model and drops the other,
        // while two maker names from different entries match nothing.
        type("Search", "ecotec 832")
        shows("ecoTEC plus · VU/VUW ..6/5-5")
        gone("Greenstar i Combi ErP")
        type("Search", "greenstar vaillant")
        shows("No match in this sample catalogue. Try “Greenstar” or “Vaillant”.")
        type("Search", "greenstar 30i")
        tap("Greenstar i Combi ErP")
        assertTrue(shadowOf(rule.activity).nextStartedActivity.dataString!!.startsWith("https://www.worcester-bosch.co.uk/"))
        type("Make and model", "Vaillant ecoTEC plus 832")
        tap("Find the manual")
        // Free-text lookup opens a web search, with the space sent as %20.
        assertTrue(shadowOf(rule.activity).nextStartedActivity.dataString!!.startsWith("https://www.google.com/search?q=Vaillant%20ecoTEC"))

        tap("Tools")
        tap("Water flow")
        type("Volume collected", "2")
        type("Time", "0")
        tap("Calculate")
        // A zero time is refused; with 10 the expected result is 2 ÷ 10 × 60 = 12.00 litres per
        // minute.
        shows("Enter valid positive values. Flow time must be greater than zero.")
        type("Time", "10")
        tap("Calculate")
        shows("12.00 litres / minute")

        tap("Tools")
        tap("VAT")
        type("Amount", "100")
        tap("Calculate")
        shows("Net £100.00 · VAT £20.00 · Gross £120.00")
        tap("Remove VAT")
        tap("Calculate")
        // Adding VAT to 100 gives 20.00 and 120.00; removing it treats 100 as gross, so net is 100
        // ÷ 1.2 = 83.33 and VAT 16.67.
        shows("Net £83.33 · VAT £16.67 · Gross £100.00")
    }

    @Test
    fun theScenariosSheetRestartsAnExampleAndDropsTheSignal() {
        exampleDay()
        tap("Scenarios ▾")
        tap("Waiting for a part")
        shows("Next step")
        // The restarted scenario saves work "rachel" at stage Finish.
        assertEquals("Finish", day().works.getValue("rachel").stage)
        tap("Scenarios ▾")
        tap("Pretend there’s no signal")
        shows("Offline · job changes stay on this device")
    }
}
