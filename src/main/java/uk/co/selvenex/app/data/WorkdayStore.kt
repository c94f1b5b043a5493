/*
 * Holds the workday as Compose-observable state, saves it to a JSON file after each change, and
 * routes visit, outcome, record, payment and owner-decision actions through Workday-to-Workday
 * transforms. Most mutating calls go through update, which swaps in the new day and then saves it.
 * In live mode, actions also enqueue operations on the SyncQueue and call flush, which drains the
 * queue on flushScope and reloads the week once something was sent. In local mode, offline actions
 * add labelled items to the day's outbox, and setConnection clears it on reconnect. Suspend calls
 * reach LiveRepository directly, and friendly turns their exceptions into messages for the user.
 */
package uk.co.selvenex.app.data

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.IOException
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import uk.co.selvenex.app.api.AskMessage
import uk.co.selvenex.app.api.BookingDetail
import uk.co.selvenex.app.api.BookingSummary
import uk.co.selvenex.app.api.PlumberApi
import uk.co.selvenex.app.model.Asset
import uk.co.selvenex.app.model.Decision
import uk.co.selvenex.app.model.Message
import uk.co.selvenex.app.model.Pending
import uk.co.selvenex.app.model.Receipt
import uk.co.selvenex.app.model.ServiceRecord
import uk.co.selvenex.app.model.Visit
import uk.co.selvenex.app.model.Work
import uk.co.selvenex.app.model.Workday
import uk.co.selvenex.app.sync.SyncQueue

/**
 * The single source of truth for the workday.
 *
 * The store owns persistence (the phone works offline from its own storage),
 * the offline queue, and turning failures into plain English.
 */
class WorkdayStore(
    private val file: File,
    private val queue: SyncQueue,
    internal val repo: LiveRepository,
) {
    /**
     * The same Json instance reads the saved file and encodes ReportPayload. With
     * ignoreUnknownKeys, a file holding fields Workday no longer declares still decodes instead of
     * throwing.
     */
    internal val json = Json {
        ignoreUnknownKeys = true
        // Persist every field that has a default too, so saved state never
        // silently drops an optional value that later becomes meaningful.
        encodeDefaults = true
    }

    /**
     * Read once from the file at construction. After that, only update assigns it, so every change
     * to the day is also saved.
     */
    var day by mutableStateOf(load())
        private set

    /** Whether the phone can reach the API. */
    var online by mutableStateOf(true)

    /**
     * True while loadLive is running or a queue flush is in progress. Both clear it when they
     * finish.
     */
    var syncing by mutableStateOf(false)
    /**
     * Set by save failures, loadLive and setError. It is cleared only by a successful loadLive or
     * by setError(null).
     */
    var error by mutableStateOf<String?>(null)
    /**
     * Set through say. It holds the latest short confirmation for the UI.
     */
    var toast by mutableStateOf<String?>(null)

    /**
     * Counts both delivery paths together. For example, 2 live operations in the queue plus 1
     * local outbox item gives 3.
     */
    val waiting: Int get() = queue.pending.size + day.outbox.size

    // ── Booking requests (Office) ───────────────────────────────────────────

    /** Pending booking requests for the review surface. */
    var requests by mutableStateOf<List<BookingSummary>>(emptyList())
        /**
         * Replaced only by a successful refreshRequests and emptied by switchBusiness. A failed
         * refresh leaves the old rows in place.
         */
        private set

    /** Kept for one Office session, so "New chat" gets a fresh one. */
    private var conversationId: String? = null

    /** The scope the offline [queue] is flushed on. */
    var flushScope: CoroutineScope? = null
    /**
     * Stops flush from launching a second drain while one is running. It is set and cleared only
     * inside flush.
     */
    private var flushing = false

    /**
     * ISO date such as 2024-05-01, taken in the London zone so the day doesn't follow the phone's
     * own time zone. It reads london lazily, so the later declaration order is fine.
     */
    val today: String get() = LocalDate.now(london).toString()

    /**
     * Shared by today and now, so dates and receipt times agree.
     */
    private val london = ZoneId.of("Europe/London")

    /** Whether this account holds the owner role. */
    val owner: Boolean get() = day.role == "owner"

    /** Signed in to the real API rather than running on sample data. */
    val live: Boolean get() = day.mode == "live"

    /** Requests that still need the owner, from the loaded summaries. */
    val needsOwner: Int
        get() = requests.count { it.status in setOf("emergency", "handed_to_owner", "proposed") }

    // ── Persistence ─────────────────────────────────────────────────────────

    private fun load(): Workday = runCatching {
        // Any failure, such as a missing file on first launch or unreadable JSON, falls back to a
        // default Workday instead of throwing.
        json.decodeFromString<Workday>(file.readText())
    }.getOrNull() ?: Workday()

    /**
     * Writes to a sibling .tmp file and then renames it over the real file. A failed write
     * therefore leaves the previous save untouched.
     */
    private fun save() {
        runCatching {
            val tmp = File(file.path + ".tmp")
            tmp.writeText(json.encodeToString(day))
            // Where the rename can't replace an existing file, the target is deleted first and the
            // rename is tried again.
            if (!tmp.renameTo(file)) {
                file.delete()
                tmp.renameTo(file)
            }
        }.onFailure {
            // Only the error text changes. The in-memory day keeps the change, so the UI still
            // shows it.
            error = "This phone couldn’t save the last change. Keep the app open."
        }
    }

    /**
     * Every local state change passes through here. The new day is assigned before saving, so the
     * screen updates even if the write fails.
     */
    private fun update(fn: (Workday) -> Workday) {
        day = fn(day)
        save()
    }

    /**
     * The JVM name avoids a clash with the setError(String?) setter that Kotlin generates for the
     * error property.
     */
    @JvmName("showError")
    fun setError(message: String?) {
        error = message
    }

    fun say(text: String) {
        toast = text
    }

    /**
     * 24-hour clock time such as 14:05, used to stamp receipts.
     */
    private fun now(): String =
        LocalTime.now(london).format(DateTimeFormatter.ofPattern("HH:mm"))

    /**
     * Prepends the new receipt, so the list reads newest first.
     */
    private fun receipt(d: Workday, title: String, detail: String): Workday =
        d.copy(receipts = listOf(Receipt(title, detail, now())) + d.receipts)

    // ── Work lookups ────────────────────────────────────────────────────────

    fun visit(id: String?): Visit? = day.visits.firstOrNull { it.id == id }

    /**
     * A visit with no stored Work gets a default whose responsible person is the visit's engineer,
     * or day.me if the visit is unknown. Nothing is stored until putWork is called.
     */
    fun work(id: String): Work =
        day.works[id] ?: Work(responsible = visit(id)?.engineer ?: day.me)

    /**
     * Adding a map entry replaces any existing Work for the same id.
     */
    private fun putWork(d: Workday, id: String, w: Work) = d.copy(works = d.works + mapOf(id to w))

    /**
     * Replaces the visit with the same id. A visit not in the list is ignored, not inserted.
     */
    private fun putVisit(d: Workday, v: Visit): Workday =
        d.copy(visits = d.visits.map { if (it.id == v.id) v else it })

    // ── Scenario control ────────────────────────────────────────────────────

    /** Demo entry: replace local state with a fresh day narrative. */
    fun startDemo() {
        // Clears queued operations first, so nothing from the previous state is sent after the
        // reseed.
        queue.clear()
        update { Seed.day(today) }
    }

    /** The debug role switch: one day shown three ways, verified against one truth. */
    fun actAs(who: String) {
        // Each persona gets a fresh seeded day. The "(team)" variant and any other name load the
        // team seed, with that name as the current user.
        queue.clear()
        when (who) {
            "Dan" -> update { Seed.day(today) }
            "Dan (team)" -> update { Seed.day(today, team = true, me = "Dan") }
            else -> update { Seed.day(today, team = true, me = who) }
        }
        // Removing the suffix makes the solo and team variants of one person show the same
        // message.
        say("Acting as ${who.removeSuffix(" (team)")}.")
    }

    /** Create a test visit through the live repository. */
    suspend fun createTestVisit() {
        repo.createTestVisit()
    }

    /** Sign-out: forget the live account and return to the local demo. */
    fun signedOut() {
        // The queue is cleared, and the saved file becomes a default Workday, so the next launch
        // starts in local mode.
        queue.clear()
        update { Workday() }
    }

    /** Turn a failure into something that names what happened and what to do next. */
    private fun friendly(e: Throwable, fallback: String): String {
        // API and refusal errors already carry user-facing text, which is passed through as is.
        // The fallback is used only when the message is null.
        if (e is PlumberApi.ApiException || e is LiveRepository.Refused)
            return e.message ?: fallback
        // Network failures get one fixed message. Any other exception gets the fallback plus a
        // retry hint and is logged.
        return if (e is IOException)
            "No connection to the office. Check your signal and try again."
        else
            "$fallback Try again in a moment.".also {
                // Only unexpected failures reach the log, together with the exception.
                Log.w("SelveNex", fallback, e)
            }
    }

    // ── Booking requests ────────────────────────────────────────────────────

    /** Refresh the review queue. Best-effort; the list keeps its old rows. */
    suspend fun refreshRequests() {
        // Does nothing in local mode or before a business is known. A failed fetch is ignored, so
        // requests keeps its previous rows.
        if (!live || day.businessId.isBlank()) return
        runCatching { repo.bookingRequests(day.businessId) }
            .onSuccess { requests = it }
    }

    /** Full booking for the review sheet. */
    suspend fun bookingDetail(id: String): BookingDetail =
        repo.bookingDetail(day.businessId, id)

    /**
     * Hold the customer's time. Returns a failure message, or null. Nothing is
     * patched locally from the response: the request list is reloaded instead.
     */
    suspend fun acknowledge(id: String, version: Long): String? =
        runCatching { repo.acknowledge(day.businessId, id, version) }.fold(
            onSuccess = {
                refreshRequests()
                null
            },
            onFailure = { friendly(it, "Couldn’t hold that time.") },
        )

    /**
     * Same shape as acknowledge. The version goes to the repository unchanged, and on success the
     * list is reloaded and null is returned.
     */
    suspend fun decline(id: String, version: Long, reason: String): String? =
        runCatching { repo.decline(day.businessId, id, version, reason) }.fold(
            onSuccess = {
                refreshRequests()
                null
            },
            onFailure = { friendly(it, "Couldn’t decline that booking.") },
        )

    /** Ask Office about your own business. One conversation per Office session. */
    suspend fun ask(text: String): List<AskMessage> {
        // The conversation is created on first use and its id is cached. Later asks reuse it until
        // newAsk, switchBusiness or a failed ask clears it. If newConversation itself throws,
        // nothing is cached.
        val cid = conversationId ?: repo.newConversation(day.businessId).also { conversationId = it }
        return try {
            repo.ask(day.businessId, cid, text)
        } catch (e: Throwable) {
            // A failed ask forgets the conversation, so a retry starts a fresh one.
            conversationId = null
            // Rethrown so the caller can show the failure. The id has already been cleared.
            throw e
        }
    }

    /** Start a fresh conversation: forget the id, create nothing yet. */
    fun newAsk() {
        conversationId = null
    }

    /**
     * Switch the active business. The current day is dropped rather than
     * restamped, because it belongs to the previous business.
     */
    suspend fun switchBusiness(id: String) {
        // Choosing the current business is a no-op, so its day isn't thrown away.
        if (id == day.businessId) return
        // An empty live day carrying only the new id makes loadLive ask for that business. It also
        // makes the keep check there accept the returned week.
        update { Workday(mode = "live", businessId = id) }
        requests = emptyList()
        conversationId = null
        // Reloads the week and, through it, the booking requests for the new business.
        loadLive()
    }

    // ── Live visits ─────────────────────────────────────────────────────────

    /**
     * Load the assigned week. Local work for known visits is kept. On any
     * failure the cached week stays in place and the error is named.
     */
    suspend fun loadLive() {
        // Cleared in the finally block, so it comes back down even when the load throws.
        syncing = true
        try {
            // A blank business id is sent as null.
            val week = repo.week(day.businessId.takeIf { it.isNotBlank() })
            update { d ->
                val keep = when {
                    // Local demo state is thrown away when the first live week arrives.
                    d.mode != "live" -> Workday()
                    // Switching business must not carry the old one's data onto
                    // the new id: the next refresh would reconcile against the
                    // wrong business. Drop it and let the week arrive fresh.
                    d.businessId !in listOf("", week.businessId) -> Workday()
                    else -> d
                }
                // The role comes only from the week's owner flag.
                val role = if (week.owner) "owner" else "engineer"
                // Falls back to "You" when the server sends a blank name.
                val me = week.userName.ifBlank { "You" }
                // Works are rebuilt from the week's visits. Any local Work for a visit missing
                // from the week is dropped.
                val works = week.visits.associate { v ->
                    // A visit finished in the office takes its outcome unless
                    // this phone already saved one.
                    val local = keep.works[v.id]?.let {
                        // An existing local Work adopts the office status and is marked saved only
                        // if the office shows the visit done and the phone hasn't saved it.
                        // Otherwise a new Work starts as started when the visit is Active, takes
                        // the office outcome when done, and defaults to Completed.
                        if (v.done && !it.saved) it.copy(outcome = v.status, saved = true) else it
                    } ?: Work(
                        started = v.status == Visit.Status.Active,
                        outcome = if (v.done) v.status else Visit.Status.Completed,
                        responsible = v.engineer,
                        saved = v.done,
                    )
                    // Pairs each visit id with its kept or freshly built Work to form the new
                    // works map.
                    v.id to local
                }
                // Everything except decisions and other untouched fields comes from the week. team
                // is true only with two or more engineers.
                keep.copy(
                    mode = "live",
                    role = role,
                    me = me,
                    businessName = week.businessName,
                    businessId = week.businessId,
                    businesses = week.businesses,
                    bookingSlug = week.bookingSlug,
                    bookingLive = week.bookingLive,
                    team = week.engineers.size > 1,
                    engineers = week.engineers,
                    today = today,
                    visits = week.visits,
                    works = works,
                    // Only attendance-billing decisions survive a reload.
                    decisions = keep.decisions.filter { it.type == "attendance-billing" },
                )
            }
            // Cleared only after a successful load and merge.
            error = null
            refreshRequests()
        } catch (e: Exception) {
            // Shows the raw exception message rather than going through friendly.
            error = e.message ?: "Couldn’t load your week from the office."
        } finally {
            syncing = false
        }
    }

    // ── Customer-page journey (consent-based) ───────────────────────────────

    fun onMyWay(id: String) {
        // An unknown id does nothing.
        val v = visit(id) ?: return
        // Offline, only a toast is shown and no state changes. say returns Unit, so it can be
        // returned here.
        if (!online) return say("Connect to send an on-the-way update. Your work still saves on this phone.")
        update { d ->
            receipt(
                putVisit(d, v.copy(status = Visit.Status.Travelling)),
                "${v.customer} notified: you’re on the way",
                "Location sharing was not enabled.",
            )
        }
        // substringBefore takes the first word of the customer name, or the whole name if it has
        // no space.
        say("On-the-way update sent to ${v.customer.substringBefore(' ')}’s chat.")
    }

    /** Share or stop sharing one named journey. */
    fun shareJourney(id: String, on: Boolean) {
        // At most one visit's journey is shared at a time. Passing false stops sharing whichever
        // one was active.
        update { it.copy(journey = if (on) id else null) }
    }

    /**
     * Marks the visit Active, starts its work at the "Work" stage and stops any shared journey.
     */
    fun start(id: String) {
        val v = visit(id) ?: return
        update { d ->
            putWork(
                putVisit(d, v.copy(status = Visit.Status.Active)),
                id,
                work(id).copy(started = true, stage = "Work"),
            ).copy(journey = null)
        }
        when {
            // Live visits with an API link queue a start operation. Local visits get an outbox
            // entry only when offline. Online local visits need nothing further.
            live && v.api != null -> queue.enqueue("visit.start", id, "", v.api.businessId)
            !online -> outbox("${v.customer} · arrival")
        }
        // flush returns at once when offline, already flushing, without a scope, or with an empty
        // queue.
        flush()
    }

    /**
     * Moves the visit's work to the named stage without any other checks.
     */
    fun stage(id: String, stage: String) =
        update { d -> putWork(d, id, work(id).copy(stage = stage)) }

    // ── Outcomes, evidence, records ─────────────────────────────────────────

    fun edit(id: String, fn: (Work) -> Work) {
        // Applies fn to the current Work of a known visit. Unknown ids are ignored.
        val v = visit(id) ?: return
        update { d ->
            val before = work(id)
            val after = fn(before)
            // Records are tamper-evident. Any record-relevant change reopens review.
            val touchedRecord = v.kind == Visit.Kind.Service &&
                (after.assets != before.assets || after.note != before.note)
            // Only a record that was already ready is reopened. For example, changing the note on
            // a Service visit with recordReady true resets recordReady, reviewed and ack, so
            // saveOutcome asks for a new record.
            val next = if (touchedRecord && before.recordReady)
                after.copy(recordReady = false, reviewed = false, ack = false)
            else after
            putWork(d, id, next)
        }
    }

    /** Add one categorised photo. */
    fun addPhoto(id: String, path: String, category: String) =
        edit(id) { it.copy(photos = it.photos + Work.Photo(path, category)) }

    /**
     * Removes every photo with that path, whatever its category.
     */
    fun removePhoto(id: String, path: String) =
        edit(id) { it.copy(photos = it.photos.filterNot { p -> p.path == path }) }

    /**
     * Capped at five assets. With two assets, this adds "Appliance 3" and selects index 2, which
     * is the new one.
     */
    fun addAsset(id: String) = edit(id) {
        if (it.assets.size >= 5) it
        else it.copy(
            assets = it.assets + Asset("Appliance ${it.assets.size + 1}"),
            asset = it.assets.size,
        )
    }

    /** The configured report requirement names this business's evidence gap. */
    fun missingEvidence(id: String, outcome: Visit.Status): List<String> {
        // Returns an empty list for unknown visits, in local mode, or when the repository has no
        // requirement for this outcome.
        val v = visit(id) ?: return emptyList()
        if (!live) return emptyList()
        val req = repo.requirement(v, outcome) ?: return emptyList()
        val w = work(id)
        // Lists each evidence category with fewer photos than its minimum. For example, a minimum
        // of 2 "before" photos with only 1 taken reports "before".
        return req.evidence
            .filter { e -> w.photos.count { it.category == e.category } < e.minimumCount }
            .map { it.category }
    }

    /** Returns a failure message naming the missing step, or null on success. */
    fun saveOutcome(id: String): String? {
        // Returns null with no change for an unknown id.
        val v = visit(id) ?: return null
        val w = work(id)
        // A second save only moves to the Pay stage. Nothing is re-queued and no receipt is
        // repeated.
        if (w.saved) { stage(id, "Pay"); return null } // a repeated tap is safe
        // Checks run in this order, and the first one that fails returns its message: next step
        // for non-completed outcomes, then the service record, then required evidence.
        if (w.outcome != Visit.Status.Completed && w.nextStep.isBlank())
            return "Add the next step so Office knows what to do."
        if (v.kind == Visit.Kind.Service && w.outcome == Visit.Status.Completed && !w.recordReady)
            return "Review the service record and record acknowledgement first."
        val missing = missingEvidence(id, w.outcome)
        if (missing.isNotEmpty())
            // Missing categories are joined with "and", as in "a before and after photo".
            return "Your office’s report template needs a ${missing.joinToString(" and ")} photo for this outcome."

        // Closing the job at save time needs the owner role, a Completed outcome, the closeJob
        // flag, and a visit that isn't an install.
        val closes = owner && w.outcome == Visit.Status.Completed && w.closeJob && v.kind != Visit.Kind.Install
        update { d ->
            var n = putVisit(d, v.copy(status = w.outcome))
            n = putWork(
                n, id, w.copy(
                    stage = "Pay",
                    nextStep = if (w.outcome == Visit.Status.Completed) "" else w.nextStep,
                    saved = true,
                    closeJob = closes,
                ),
            )
            // Any outcome other than Completed adds a follow-up receipt naming who is responsible
            // and the next step.
            if (w.outcome != Visit.Status.Completed) {
                n = receipt(
                    n,
                    "${v.customer} · follow-up needed",
                    "${w.responsible.ifBlank { v.engineer }}: ${w.nextStep}",
                )
            }
            // A non-owner completing a visit with a fee raises an attendance-billing decision for
            // the owner. If one for this visit already needs the owner, no second one is added.
            if (!owner && w.outcome == Visit.Status.Completed && v.fee > 0) {
                val already = n.decisions.any {
                    it.type == "attendance-billing" && it.visitId == id && it.status == "needs"
                }
                if (!already) n = n.copy(
                    decisions = n.decisions + Decision(
                        "billing-$id", "attendance-billing", visitId = id, amount = v.fee,
                    ),
                )
            }
            // Ending the visit also stops location sharing.
            n.copy(journey = null) // stop location when the visit ends
        }

        // The report payload carries the outcome as its enum name, plus the note and next step,
        // encoded as JSON.
        if (live && v.api != null) {
            queue.enqueue(
                "visit.report",
                id,
                json.encodeToString(
                    ReportPayload(w.outcome.name, w.note, w.nextStep),
                ),
                v.api.businessId,
            )
            // The job completion is queued after the report and keyed by the job id, not the visit
            // id.
            if (closes) queue.enqueue("job.complete", v.jobId, "", v.api.businessId)
        } else if (!online) {
            // Local visits only get an outbox entry when offline.
            outbox("${v.customer} · visit outcome")
        }
        flush()
        return null
    }

    /** Create the signed service record. */
    fun createRecord(
        id: String,
        ack: Boolean,
        signer: String,
        capacity: String,
        reason: String,
        signature: String?,
    ) {
        // Unknown visits produce no record.
        val v = visit(id) ?: return
        val w = work(id)
        // The record id uses the last seven digits of the current epoch milliseconds.
        val doc = ServiceRecord(
            id = "SR-" + System.currentTimeMillis().toString().takeLast(7),
            visitId = id,
            customer = v.customer,
            address = v.address,
            engineer = day.me,
            // The configured appliance set, not hardcoded labels.
            assets = w.assets,
            note = w.note,
            ack = ack,
            signer = signer,
            capacity = capacity,
            reason = reason,
            signaturePath = signature,
            created = Instant.now().toString(),
            queued = !online,
        )
        // The record is appended, and the work is marked ready, reviewed and linked by docId.
        // saveOutcome checks recordReady, and edit resets it.
        update { d ->
            putWork(
                d.copy(records = d.records + doc),
                id,
                w.copy(
                    recordReady = true,
                    reviewed = true,
                    ack = ack,
                    docId = doc.id,
                ),
            )
        }
        if (live && v.api != null) {
            // One clause per appliance, joined with "; ", for example "Boiler A1: 20 mbar, CO 5
            // ppm, ratio 0.001".
            val assetSummary = doc.assets.joinToString("; ") {
                "${it.name} ${it.model}: ${it.pressure} mbar, CO ${it.co} ppm, ratio ${it.ratio}"
            }
            // The text either names the signer and their capacity or gives the reason there was no
            // signature.
            val ackText = if (ack) ". Acknowledged by $signer ($capacity)." else ". No signature: $reason."
            // The record travels to the office as a visit note.
            queue.enqueue(
                "visit.note",
                id,
                "Service record ${doc.id}: $assetSummary$ackText",
                v.api.businessId,
            )
        } else if (!online) {
            // Local visits only get an outbox entry when offline.
            outbox("${v.customer} · service record")
        }
        flush()
    }

    /**
     * Offline, the record is not marked shared. Only an outbox label is kept.
     */
    fun shareRecord(docId: String) {
        if (!online) {
            outbox("Share service record $docId")
            say("Saved to outbox. Not shared yet.")
            return
        }
        // Online, only the matching record is marked shared, and a receipt is added.
        update { d ->
            receipt(
                d.copy(records = d.records.map { if (it.id == docId) it.copy(shared = true) else it }),
                "Service record shared", docId,
            )
        }
        say("Record added to the customer’s conversation.")
    }

    // ── Payment (the governed surface) ──────────────────────────────────────

    fun sendInvoice(id: String) {
        // Unknown ids do nothing.
        val v = visit(id) ?: return
        val w = work(id)
        // An invoice that is already Sent or Queued blocks a second one.
        if (w.invoice != Work.Invoice.None) return // never duplicate
        // Online invoices become Sent with a receipt. Offline ones become Queued, and
        // setConnection later turns them into Sent.
        update { d ->
            val next = putWork(
                d, id,
                w.copy(invoice = if (online) Work.Invoice.Sent else Work.Invoice.Queued),
            )
            if (online) receipt(
                next,
                "${v.customer.substringBefore(' ')}’s ${OfficeBrain.money(v.fee)} invoice sent",
                "Available in their customer chat.",
            ) else next
        }
        // The outbox label carries the customer and the formatted fee.
        if (!online) outbox("${v.customer} · ${OfficeBrain.money(v.fee)} invoice")
        say(if (online) "Invoice sent to the customer’s chat." else "Saved to outbox. Not sent yet.")
    }

    // ── Payment (live) ──────────────────────────────────────────────────────

    /**
     * Create the invoice for this visit. It appears in the customer's chat.
     * The key is derived from the visit id, so a retry reuses it. Returns a
     * failure message, or null.
     */
    suspend fun billVisit(id: String, description: String, amountPence: Long): String? {
        // Checks run in order: the visit is known, it has an API link, and the amount is positive.
        val v = visit(id) ?: return "That visit isn’t on this phone."
        val api = v.api ?: return "This visit isn’t in the office yet."
        if (amountPence <= 0) return "Enter the amount to bill."
        // The key depends only on the visit id, so every retry for this visit reuses "bill-<id>".
        // A failure returns the friendly message from inside getOrElse.
        val bill = runCatching { repo.billVisit(api.businessId, v, description, amountPence, "bill-$id") }
            .getOrElse { return friendly(it, "Couldn’t send the invoice.") }
        // The returned bill replaces the local one. Pence are converted to pounds for display, so
        // 12550 becomes 125.5.
        update { d ->
            val next = putWork(d, id, work(id).copy(invoice = Work.Invoice.Sent, bill = bill))
            receipt(
                next,
                "${bill.number ?: "Invoice"} sent to ${v.customer.substringBefore(' ')}",
                "${OfficeBrain.money(bill.totalPence / 100.0)} · unpaid · on their customer page",
            )
        }
        return null
    }

    /**
     * Record a payment against the visit's bill. Idempotent: the key makes a
     * double-tap replay the same payment rather than a second one.
     */
    suspend fun recordPayment(id: String, amountPence: Long, method: String): String? {
        // A bill must exist before a payment can be recorded.
        val v = visit(id) ?: return "That visit isn’t on this phone."
        val bill = work(id).bill ?: return "Send the invoice first."
        val api = v.api ?: return "This visit isn’t in the office yet."
        if (amountPence <= 0) return "Enter the amount received."
        // The key combines the bill id, the balance before payment, the amount and the method. A
        // retry while the balance is unchanged reuses the key. For example, paying 4000 in cash
        // against 10000 gives "pay-<bill>-10000-4000-cash", and the next payment, against 6000,
        // gets a new key.
        val next = runCatching {
            repo.recordPayment(
                api.businessId, bill.id, amountPence, method,
                "pay-${bill.id}-${bill.balancePence}-$amountPence-$method",
            )
        }.getOrElse { return friendly(it, "Couldn’t record the payment.") }
        // The work counts as paid only when the returned balance is zero, and the returned bill
        // replaces the stored one.
        update { d ->
            val n = putWork(d, id, work(id).copy(paid = next.balancePence == 0L, bill = next))
            // The amount shown is capped at the earlier balance, so 12000 received against 10000
            // shows 10000. Any method other than "cash" is labelled bank transfer.
            receipt(
                n,
                "${OfficeBrain.money(minOf(amountPence, bill.balancePence) / 100.0)} ${if (method == "cash") "cash" else "bank transfer"} recorded",
                "${next.number ?: ""} · ${if (next.balancePence == 0L) "paid" else "${OfficeBrain.money(next.balancePence / 100.0)} left to pay"}",
            )
        }
        return null
    }

    /** Local-mode payment result. */
    fun paymentResult(id: String, paid: Boolean, method: String) {
        // A declined payment only shows a toast. The work stays unpaid.
        if (!paid) return say("Declined. The invoice stays unpaid. Try again or choose another method.")
        val v = visit(id) ?: return
        update { d ->
            val n = putWork(d, id, work(id).copy(paid = true))
            receipt(
                n,
                "${v.customer.substringBefore(' ')}’s ${OfficeBrain.money(v.fee)} payment confirmed",
                if (method == "cash") "Cash receipt recorded." else "Example provider confirmation.",
            )
        }
        say("Payment confirmed.")
    }

    // ── Visit model (return visit + overall job) ────────────────────────────

    /** Build a return appointment; the overall job stays one record. */
    fun bookReturn(id: String, date: String, time: String, engineer: String): String? {
        val v = visit(id) ?: return null
        // Offline, nothing is booked and a message is returned.
        if (!online) return "Connect to book a return visit. The hand-back note is saved."
        // Conflicts are checked only against the same engineer's visits on the same date, treating
        // the return as 60 minutes long.
        val conflict = day.visits.any {
            it.engineer == engineer && it.date == date && overlaps(it, time, 60)
        }
        if (conflict) return "This overlaps a visit or its 30-minute travel allowance. Choose another slot."
        // The return copies the visit under "<id>-return", with no fee and no API link, so it
        // stays local. Its jobId points back to the original visit.
        val ret = v.copy(
            id = "$id-return",
            title = "Return visit · complete outstanding repair",
            date = date,
            time = time,
            minutes = 60,
            engineer = engineer,
            status = Visit.Status.Scheduled,
            fee = 0.0,
            feeLabel = "Repair price confirmed by Office",
            kind = Visit.Kind.Return,
            jobId = id,
            api = null,
        )
        // The return visit gets a fresh Work. The original work records the booked slot and gains
        // a receipt.
        update { d ->
            var n = d.copy(
                visits = d.visits + ret,
                works = d.works + mapOf(ret.id to Work(responsible = engineer)),
            )
            n = receipt(
                putWork(n, id, work(id).copy(returnBooked = "$date · $time")),
                "Return booked: ${v.customer}",
                "$date $time · $engineer · customer notified",
            )
            n
        }
        if (live && v.api != null) {
            // In live mode, the slot is sent against the original visit as "date|time".
            queue.enqueue("visit.return", id, "$date|$time", v.api.businessId)
        }
        flush()
        return null
    }

    /**
     * Visits that are done, or whose time is shorter than "HH:mm", are ignored.
     */
    private fun overlaps(o: Visit, time: String, minutes: Int): Boolean {
        if (o.time.length < 5 || o.done) return false
        fun mins(t: String) = t.take(2).toInt() * 60 + t.substring(3, 5).toInt()
        // Each visit covers its own minutes plus a 30-minute travel allowance, and ranges are
        // half-open. For example, an existing 09:00 visit of 90 minutes covers 540 to 660. A new
        // 10:30 slot covers 630 to 720 and overlaps, while 11:00 starts at 660 and doesn't.
        val a = mins(o.time); val b = a + o.minutes + 30
        val c = mins(time); val e = c + minutes + 30
        return c < b && e > a
    }

    /** Close the overall job. Only the owner can. */
    fun closeJob(id: String): String? {
        // Only the owner role can close. Others get a message.
        if (!owner) return "The owner closes the overall job."
        val v = visit(id) ?: return null
        val w = work(id)
        // The job stays open unless the work is saved as Completed and the visit isn't an install.
        if (!w.saved || w.outcome != Visit.Status.Completed || v.kind == Visit.Kind.Install)
            return "Outstanding work keeps this job open."
        update { d ->
            receipt(putWork(d, id, w.copy(closeJob = true)), "Overall job complete", v.customer)
        }
        // In live mode, the completion is queued by job id.
        if (live && v.api != null) queue.enqueue("job.complete", v.jobId, "", v.api.businessId)
        flush()
        return null
    }

    // ── Owner decisions ─────────────────────────────────────────────────────

    /** Approve a decision that still needs the owner, at the version shown. */
    fun approve(id: String, version: Int) {
        // Does nothing for non-owners. Offline shows a toast instead.
        if (!owner) return
        if (!online) return say("Connect to approve. Saved decisions stay here.")
        val x = day.decisions.firstOrNull { it.id == id } ?: return
        // The approval must match the version shown. After setReply raises the version, the older
        // version no longer matches, so a stale approval does nothing.
        if (x.status != "needs" || x.version != version) return
        // Described from the day before the update. Its reply is used only when the decision has
        // no reply of its own.
        val c = OfficeBrain.describe(day, x)

        // invoice-change decisions go to "waiting". Every other type goes to "approved".
        update { d ->
            val n = d.copy(decisions = d.decisions.map {
                if (it.id == id) it.copy(
                    status = when (x.type) {
                        "invoice-change" -> "waiting"
                        else -> "approved"
                    },
                )
                else it
            })
            // invoice-change, overrun and attendance-billing each return their own receipt. Any
            // other type falls through to the reply receipt below.
            when (x.type) {
                "invoice-change" -> return@update receipt(
                    n,
                    "Revised scope sent for customer discussion",
                    "Original invoice unchanged; no new charge made.",
                )
                "overrun" -> {
                    // Moves the decision's visit to 12:00. If the visit isn't found, only the
                    // status change stays.
                    val move = n.visits.firstOrNull { it.id == x.visitId }
                    return@update if (move != null) receipt(
                        putVisit(n, move.copy(time = "12:00")),
                        "${move.customer} moved to 12:00",
                        "Inside her agreed window; customer notified.",
                    ) else n
                }
                "attendance-billing" -> {
                    // Marks the visit's invoice Sent and records the amount. A decision without a
                    // visitId only changes its status.
                    val vid = x.visitId
                    return@update if (vid != null) receipt(
                        putWork(n, vid, work(vid).copy(invoice = Work.Invoice.Sent)),
                        "Attendance invoice sent",
                        "${OfficeBrain.money(x.amount)} · unpaid · no card charged",
                    ) else n
                }
            }
            // The fallback receipt for the remaining types uses the decision's own reply, or the
            // described reply.
            receipt(n, "Noah’s callback reply sent", x.reply ?: c.reply)
        }
        say("Approved. Office has handled the next step.")
    }

    /**
     * Marks the decision rejected with no role or connection check.
     */
    fun reject(id: String) {
        update { d ->
            d.copy(
                decisions = d.decisions
                    .map { if (it.id == id) it.copy(status = "rejected") else it },
            )
        }
        say("Current plan kept. No proposed message sent.")
    }

    /**
     * Each edit raises the version, so an approval made at the earlier version is refused.
     */
    fun setReply(id: String, text: String) =
        update { d ->
            d.copy(
                decisions = d.decisions
                    .map { if (it.id == id) it.copy(version = it.version + 1, reply = text) else it },
            )
        }

    /**
     * Offline, only a toast is shown. Blank or whitespace-only text is ignored.
     */
    fun officeSend(q: String) {
        if (!online) return say("Connect to talk to your office.")
        val text = q.trim()
        if (text.isEmpty()) return
        // Adds the typed text and the generated answer as two messages.
        update { d ->
            var n = d.copy(
                messages = d.messages + Message(true, text) + Message(false, OfficeBrain.answer(d, text)),
            )
            // A case-insensitive substring match, so "later" also counts through "late".
            if (Regex("late|overrun|longer", RegexOption.IGNORE_CASE).containsMatchIn(text)) {
                val created = n.decisions.any { it.type == "overrun" && it.status == "needs" }
                // Live users never get a local overrun decision.
                if (!created && !live) {
                    // In local mode, at most one pending overrun decision is created, for a fixed
                    // visit id, and it goes to the front of the list.
                    n = n.copy(
                        decisions = listOf(Decision("overrun-${System.currentTimeMillis()}", "overrun", visitId = "patel")) + n.decisions,
                    )
                }
            }
            n
        }
    }

    // ── Offline + sync ──────────────────────────────────────────────────────

    /** Keep a labelled item in the outbox until the phone is back online. */
    private fun outbox(label: String) = update { d ->
        d.copy(outbox = d.outbox + Pending(UUID.randomUUID().toString(), label))
    }

    /**
     * Going offline only clears the flag. Coming back online delivers the outbox and then flushes
     * the queue.
     */
    fun setConnection(on: Boolean) {
        online = on
        if (on) {
            val n = day.outbox.size
            if (n > 0) {
                // Queued invoices become Sent, every record loses its queued flag, and the outbox
                // is emptied. All of this happens in one update with a count receipt.
                update { d ->
                    val works = d.works.mapValues { (_, w) ->
                        if (w.invoice == Work.Invoice.Queued) w.copy(invoice = Work.Invoice.Sent) else w
                    }
                    val records = d.records.map { it.copy(queued = false) }
                    receipt(
                        d.copy(works = works, records = records, outbox = emptyList()),
                        "Queued items delivered",
                        "$n saved ${if (n == 1) "item" else "items"} synced; invoices still unpaid.",
                    )
                }
                // The message uses "item" for 1 and "items" otherwise.
                say("$n saved ${if (n == 1) "item" else "items"} synced.")
            }
            flush()
        }
    }

    /**
     * Drain the queue on [scope]. Once anything was sent in live mode, the
     * week is reloaded from the office so local state follows it.
     */
    fun flush(scope: CoroutineScope? = flushScope) {
        // Returns at once when offline, already flushing, without a scope, or with nothing queued.
        if (!online || flushing || scope == null || queue.pending.isEmpty()) return
        flushing = true
        syncing = true
        scope.launch {
            // The flush reads send.sent afterwards to decide whether to reload.
            val send = FlushPendingItem(this@WorkdayStore)
            queue.flush(send)
            // The flags are reset after queue.flush returns, which lets a later flush start again.
            flushing = false
            syncing = false
            // Reloads the week only in live mode and only if something was sent.
            if (send.sent && live) loadLive()
        }
    }

    /**
     * The body of a queued visit.report, encoded with the store's json.
     */
    @Serializable
    data class ReportPayload(
        val outcome: String,
        val note: String,
        val nextStep: String,
    )

    // ── Scenarios, reachable without a tour ─────────────────────────────────

    fun scenario(id: String) {
        /**
         * The "engineer" scenario loads the team seed as a different user. Every other id loads
         * the solo seed.
         */
        var d = if (id == "engineer") Seed.day(today, team = true, me = "James") else Seed.day(today)
        /**
         * Each scenario opens one seeded visit, and unknown ids fall back to the same visit as
         * "repair".
         */
        val target = when (id) {
            "repair" -> "tap"
            "offline" -> "rachel"
            "return" -> "rachel"
            "gas" -> "patel"
            "installation" -> "bathroom"
            "engineer" -> "patel"
            else -> "tap"
        }
        /**
         * Reads the visit before its status is changed, for the toast below.
         */
        val v = d.visits.first { it.id == target }
        d = d.copy(visits = d.visits.map { if (it.id == target) it.copy(date = today, status = Visit.Status.Active) else it })
        var w = d.works[target]!!.copy(started = true, stage = "Work")
        /**
         * The return scenario starts at Finish with a Return outcome and a next step already
         * filled in, so saveOutcome's next-step check passes.
         */
        if (id == "return") w = w.copy(
            stage = "Finish",
            outcome = Visit.Status.Return,
            nextStep = "Replacement valve on order. Arrange a return once it arrives.",
        )
        d = d.copy(works = d.works + mapOf(target to w))
        /**
         * Queued operations are cleared before the scenario day replaces the current state.
         */
        queue.clear()
        update { d }
        /**
         * Only the offline scenario starts without a connection. All the others set online to
         * true.
         */
        online = id != "offline"
        say(
            when (id) {
                "repair" -> "Quick repair: ${v.customer}. Photos are optional."
                "return" -> "Waiting for a part: finish today, keep the job open."
                "gas" -> "Gas service: two appliances, readings, acknowledgement."
                "offline" -> "No signal: keep working; it saves on the phone."
                "installation" -> "Multi-day job: today is visit 2 of 3."
                else -> "James finishes the service; Dan handles billing."
            },
        )
    }
}
