/*
 * Runs job flows on example data from the launcher Activity: the day's list, a gas service through
 * to payment, missing signatures, lateness, return visits, owner-only closing and the outbox. Each
 * test enters the example day, acts by taps and typing, and checks both screen text and the saved
 * workday. visit() and work() read that file by id. Only the PDF test swaps in HostPdf, so that
 * PdfDocument can write on this host.
 */
package uk.co.selvenex.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import uk.co.selvenex.app.model.Visit
import uk.co.selvenex.app.model.Work

/** Jobs 7-13 and the outbox on example data: by taps and typing from the launcher Activity. */
class VisitJobsTest : AppTest() {

    /**
     * Both reread the saved file on each call; first throws if no visit has the id, and getValue
     * throws if no work does.
     */
    private fun visit(id: String) = day().visits.first { it.id == id }
    private fun work(id: String) = day().works.getValue(id)

    @Test
    fun todayWeekAndOnMyWay() {
        exampleDay()
        shows("Later today")
        tap("On my way")
        assertEquals("On-the-way update sent to Rachel’s chat.", toast())
        // After the on-my-way update, the visit is saved as Travelling and the journey link
        // appears.
        assertEquals(Visit.Status.Travelling, visit("rachel").status)
        shows("View journey")
        tap("Week")
        shows("09:00 · Noisy boiler · diagnostic visit")
        shows("13:00 · Kitchen tap repair")
    }

    @Test
    @Config(shadows = [HostPdf::class])
    fun aGasServiceFromStartToPayment() {
        exampleDay()
        tap("Mrs Patel")
        shows("Worcester Greenstar 30i", substring = true)
        tap("Start job")
        type("Attendance note", "Flue and seals checked")
        takePhoto("After")
        takePhoto("Meter")
        shows("2. Meter")
        tap("Remove photo 1")
        // After photos After then Meter, removing photo 1 drops After and leaves Meter, whose file
        // is still on disk.
        assertEquals(listOf("Meter"), work("patel").photos.map { it.category })
        assertTrue(File(work("patel").photos.single().path).exists())

        tap("Record")
        type("Working pressure", "20")
        type("CO", "8")
        tap("Add appliance")
        // One tap leaves two assets, so the visit already had one appliance.
        assertEquals(2, work("patel").assets.size)
        tap("Review service record")
        tap("Customer acknowledgement")
        // The acknowledgement is refused with a toast until the readings box is ticked.
        assertEquals("Review the readings and confirm they were checked.", toast())
        tap("I have checked the entered readings and appliance details.")
        tap("Customer acknowledgement")
        type("Full name", "Asha Patel")
        tap("Tenant / occupier")
        // The pad sits just above its "Clear drawing" link.
        node("Clear drawing").performScrollTo()
        val under = node("Clear drawing").fetchSemanticsNode().boundsInRoot
        // One stroke runs from 40 px right and 120 px above the link's top-left corner to 200 px
        // right and 30 px above it, over 300 ms.
        rule.onRoot().performTouchInput { swipe(Offset(under.left + 40f, under.top - 120f), Offset(under.left + 200f, under.top - 30f), 300) }
        tap("Customer has reviewed this record and agrees to acknowledge receipt.")
        tap("Save acknowledgement")
        shows("Acknowledgement recorded", substring = true)
        val record = day().records.single()
        assertEquals("Asha Patel", record.signer)
        // The signature is kept as a file, and its path is saved on the record.
        assertTrue(File(record.signaturePath!!).exists())

        tap("Download record PDF")
        val chooser = shadowOf(rule.activity).nextStartedActivity
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Uri.parse("content://uk.co.selvenex.app.files/records/${record.id}.pdf"), share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        // The PDF goes to records/<id>.pdf under the cache folder and is shared as a content URI;
        // its non-zero length comes from HostPdf's write.
        assertTrue(File(rule.activity.cacheDir, "records/${record.id}.pdf").length() > 0)
        tap("Share in customer chat")
        shows("Shared in customer chat")

        tap("Continue to outcome")
        tap("Save outcome")
        assertEquals(Visit.Status.Completed, visit("patel").status)
        tap("Open payment")
        tap("Send invoice")
        tap("Payment declined")
        // A declined payment gives a toast starting "Declined."; the confirmed one then marks the
        // work paid.
        assertTrue(toast()!!.startsWith("Declined."))
        tap("Payment confirmed")
        assertTrue(work("patel").paid)
        tap("Done")
        shows("My jobs")
    }

    @Test
    fun noSignatureThenNoAccessNeedsANextStep() {
        exampleDay()
        tap("Open job")
        tap("Start job")
        tap("Record")
        tap("Add appliance")
        tap("Review service record")
        tap("I have checked the entered readings and appliance details.")
        tap("Customer acknowledgement")
        tap("Customer unavailable or declines?")
        type("Reason", "Out")
        tap("Save without customer signature")
        assertEquals("Record why acknowledgement could not be obtained.", toast())
        type("Reason", "Customer out at work")
        // "Out" is refused with a toast, while "Customer out at work" is saved and shown on the
        // record.
        tap("Save without customer signature")
        shows("No customer signature · Customer out at work", substring = true)
        tap("Continue to outcome")
        tap("No access")
        tap("Save outcome")
        // No access needs a next step before it saves; afterwards the visit is NoAccess and its
        // work sits at stage Pay.
        shows("Add the next step so Office knows what to do.")
        type("Next step", "Call Rachel to rebook")
        tap("Save outcome")
        assertEquals(Visit.Status.NoAccess, visit("rachel").status)
        assertEquals("Pay", work("rachel").stage)
    }

    @Test
    fun runningLateReachesTheOfficeAndManualsOpenTools() {
        exampleDay()
        tap("Open job")
        tap("Start job")
        tap("Running late")
        shows("Needs you", substring = true)
        // The late notice is saved as the first message in the list.
        assertEquals("I’m running an hour late at Rachel’s", day().messages.first().text)
        tap("Jobs")
        tap("Continue job")
        tap("Manuals")
        shows("Online library")
    }

    @Test
    fun theOngoingJobKeepsAnInstallOpenBooksAReturnAndClosesOnceTheReturnIsDone() {
        exampleDay()
        tap("Bathroom installation")
        tap("Close the overall job")
        // Closing is refused while outstanding work keeps the job open.
        shows("Outstanding work keeps this job open.")
        tap("Jobs")
        tap("Sarah Mitchell")
        tap("Start job")
        tap("Finish")
        tap("Return needed")
        type("Next step", "Fit a new radiator valve")
        tap("Save outcome")
        tap("Book a return visit")
        val date = visit("sarah").date
        type("Date", date)
        type("Time", "12:00")
        tap("Book return visit")
        // On the same date, 12:00 clashes with a visit or its 30-minute travel allowance, while
        // 17:30 is free.
        shows("This overlaps a visit or its 30-minute travel allowance. Choose another slot.")
        type("Time", "17:30")
        tap("Book return visit")
        shows("Return booked · $date · 17:30")
        tap("Close the overall job")
        // The job still can't be closed until the return visit, sarah-return, is completed.
        shows("Outstanding work keeps this job open.")
        tap("Return visit · complete outstanding repair", substring = true)
        tap("Start job")
        tap("Finish")
        tap("Save outcome")
        assertEquals(Visit.Status.Completed, visit("sarah-return").status)
        tap("My jobs")
        tap("Close the overall job")
        shows("Overall job closed.")
        tap("Office")
        tap("Activity")
        shows("Overall job complete")
    }

    @Test
    fun onlyTheOwnerClosesTheJobAnEngineerHandsItBack() {
        exampleDay()
        tap("D")
        tap("James")
        tap("Open job")
        tap("Start job")
        tap("Finish")
        tap("Return needed")
        type("Next step", "Order a new fan")
        tap("Save outcome")
        tap("Book a return visit")
        tap("Close the overall job")
        // For an engineer, closing is refused with the owner-only message and the visit stays
        // Return.
        shows("The owner closes the overall job.")
        assertEquals(Visit.Status.Return, visit("patel").status)
    }

    @Test
    fun workDoneWithoutSignalIsDeliveredWhenItReturns() {
        exampleDay()
        startTheNextVisitWithoutSignal()
        // Starting a visit offline leaves one item in the outbox. Signal back sends it, empties
        // the outbox, adds a delivery receipt and raises no invoice.
        assertEquals(1, day().outbox.size)
        tap("D")
        tap("Turn signal back on")
        assertEquals("1 saved item synced.", toast())
        assertEquals(0, day().outbox.size)
        assertNotNull(day().receipts.firstOrNull { it.title == "Queued items delivered" })
        assertEquals(Work.Invoice.None, work("rachel").invoice)
    }
}
