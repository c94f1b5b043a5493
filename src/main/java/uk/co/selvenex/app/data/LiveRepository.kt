package uk.co.selvenex.app.data

import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import uk.co.selvenex.app.api.ApiContact
import uk.co.selvenex.app.api.ApiEngineer
import uk.co.selvenex.app.api.ApiInvoice
import uk.co.selvenex.app.api.ApiJob
import uk.co.selvenex.app.api.ApiMedia
import uk.co.selvenex.app.api.ApiProperty
import uk.co.selvenex.app.api.ApiTemplate
import uk.co.selvenex.app.api.ApiVisit
import uk.co.selvenex.app.api.AskAccepted
import uk.co.selvenex.app.api.AskConversation
import uk.co.selvenex.app.api.AskMessage
import uk.co.selvenex.app.api.AskMessagePage
import uk.co.selvenex.app.api.AskRequest
import uk.co.selvenex.app.api.BookingDetail
import uk.co.selvenex.app.api.BookingLinkView
import uk.co.selvenex.app.api.BookingPage
import uk.co.selvenex.app.api.BookingSummary
import uk.co.selvenex.app.api.Me
import uk.co.selvenex.app.api.OperationReceipt
import uk.co.selvenex.app.api.PlumberApi
import uk.co.selvenex.app.api.Requirement
import uk.co.selvenex.app.api.TemplatePage
import uk.co.selvenex.app.api.UploadTicket
import uk.co.selvenex.app.model.BusinessRef
import uk.co.selvenex.app.model.Visit
import uk.co.selvenex.app.model.Work

/**
 * Everything the app does against the real API: resolving the membership, reading
 * each entity for the version a command needs, deriving the stable identities,
 * doing the media upload, and polling an assistant request to completion.
 */
class LiveRepository(private val api: PlumberApi) {

    private val london: ZoneId = ZoneId.of("Europe/London")
    private val hhmm: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

    private var templates: List<ApiTemplate> = emptyList()

    // ─── Identity ───
    //
    // Derived ids are deterministic UUIDs of the key and the step, so a retried
    // command keeps its identity.
    private fun derived(key: String, step: String): String =
        UUID.nameUUIDFromBytes("$key/$step".toByteArray()).toString()

    /** 200 with status "rejected" is a real refusal; surface it, do not record success. */
    private fun check(r: OperationReceipt, what: String) {
        // Only "rejected" throws. Any other status, or no status, is treated as success.
        if (r.status == "rejected") {
            throw Refused(r.error?.message ?: r.error?.detail ?: "The office refused $what")
        }
    }

    /** Follow the cursor, so a week that outgrows one page is still complete. */
    private suspend fun <T> pages(
        read: suspend (cursor: String?) -> Pair<List<T>, String?>
    ): List<T> {
        val out = mutableListOf<T>()
        var cursor: String? = null
        do {
            val (items, next) = read(cursor)
            out += items
            cursor = next
        } while (!cursor.isNullOrEmpty())
        return out
    }

    // ─── Reading ───

    data class Week(
        val businessId: String,
        val businessName: String,
        val userName: String,
        val owner: Boolean,
        val engineers: List<String>,
        val visits: List<Visit>,
        val businesses: List<BusinessRef>,
        val bookingSlug: String?,
        val bookingLive: Boolean
    )

    suspend fun week(preferred: String? = null): Week {
        val me = api.get("/me", Me.serializer())
        /**
         * Uses the preferred business if this user is a member of it, otherwise the first
         * membership.
         */
        val membership = me.memberships.firstOrNull { it.businessId == preferred }
            ?: me.memberships.firstOrNull()
            ?: throw IllegalStateException(
                "This account has no business yet. Set one up in the office first."
            )
        val base = "/businesses/${membership.businessId}"

        val visits = pages { cursor -> api.getPage(base, "/visits", cursor, ApiVisit.serializer()) }
        val properties = pages { cursor ->
            api.getPage(base, "/properties", cursor, ApiProperty.serializer())
        }.associateBy { it.id }
        val jobs = pages { cursor -> api.getPage(base, "/jobs", cursor, ApiJob.serializer()) }.associateBy { it.id }
        val contacts = pages { cursor ->
            api.getPage(base, "/contacts", cursor, ApiContact.serializer())
        }.associateBy { it.id }
        val engineers = pages { cursor -> api.getPage(base, "/engineers", cursor, ApiEngineer.serializer()) }

        /**
         * Cached for requirement(), report() and bookReturn(). Until week() has run, requirement()
         * returns null and the other two throw. Only one page of templates is read.
         */
        templates = api.get("$base/report-templates", TemplatePage.serializer()).items

        // A business without a readable booking link is not a fault.
        val bookingLink = runCatching {
            api.get("$base/booking-link", BookingLinkView.serializer()).link
        }.getOrNull()

        val byId = engineers.associateBy({ it.id }, { it.displayName })
        val today = LocalDate.now(london)
        /**
         * The window is today in London, 14 days back and 7 days ahead, inclusive at both ends: 22
         * days.
         */
        val from = today.minusDays(14)
        val to = today.plusDays(7)

        // An office member, or anyone allowed to manage visits, is the owner.
        val owner = membership.engineerId == null
            || membership.permissions.contains("visits.manage")

        /**
         * With drafts, cancelled visits and unscheduled visits filtered out, the !! on schedule
         * below cannot fail.
         */
        val built = visits
            .filter { it.state != "draft" && it.state != "cancelled" && it.schedule != null }
            // An office member sees the whole business's work; an engineer is only
            // offered their own assignments.
            .filter { v ->
                membership.engineerId == null ||
                    v.assignments.any { it.engineerId == membership.engineerId }
            }
            .mapNotNull { v ->
            val s = v.schedule!!
            val start = Instant.parse(s.startsAt).atZone(london)
            val date = start.toLocalDate()
            // Compared by the London calendar date, so a late-evening UTC start can fall on the
            // next day's date.
            if (date.isBefore(from) || date.isAfter(to)) return@mapNotNull null

            val job = jobs[v.jobId]
            val property = properties[v.propertyId]
            val contact = job?.customerContactId?.let(contacts::get)

            Visit(
                id = v.id,
                jobId = v.jobId,
                customer = contact?.displayName ?: property?.label ?: "Customer",
                address = property?.address?.let { a ->
                    listOfNotNull(a.line1, a.line2?.takeIf { it.isNotBlank() }, a.town.takeIf { it.isNotBlank() })
                        .joinToString(", ") + " · " + a.postcode
                } ?: "Address not set",
                title = v.description.ifBlank { job?.description ?: "Visit" },
                date = date.toString(),
                time = start.format(hhmm),
                minutes = ChronoUnit.MINUTES
                    .between(Instant.parse(s.startsAt), Instant.parse(s.endsAt)).toInt(),
                // Carried as the engineer's id; shown by name.
                engineer = v.assignments.firstOrNull()?.let { byId[it.engineerId] } ?: "Unassigned",
                status = when (v.state) {
                    "in_progress" -> Visit.Status.Active
                    // An ended visit is shown by its recorded outcome.
                    "ended" -> when (v.outcome) {
                        "return_visit_required" -> Visit.Status.Return
                        "unable_to_carry_out_work" -> Visit.Status.NoAccess
                        else -> Visit.Status.Completed
                    }
                    else -> Visit.Status.Scheduled
                },
                feeLabel = "Price agreed with the customer",
                // The job's description, not the visit's title.
                brief = job?.description ?: "",
                access = v.access?.instructions ?: "",
                // A return visit is booked with a description starting "Return visit".
                kind = if (v.description.startsWith("Return visit"))
                    Visit.Kind.Return else Visit.Kind.Repair,
                phone = contact?.phone,
                api = Visit.Api(
                    businessId = membership.businessId,
                    version = v.version,
                    templateId = v.templateId,
                    templateVersion = v.templateVersion,
                    engineerId = v.assignments.firstOrNull()?.engineerId
                        ?: membership.engineerId
                )
            )
        }.sortedWith(compareBy({ it.date }, { it.time }))

        return Week(
            businessId = membership.businessId,
            businessName = membership.businessName,
            userName = me.displayName,
            owner = owner,
            engineers = engineers.filter { it.active }.map { it.displayName }
                .ifEmpty { listOf(me.displayName) },
            visits = built,
            businesses = me.memberships.map { BusinessRef(it.businessId, it.businessName) },
            bookingSlug = bookingLink?.slug,
            bookingLive = bookingLink?.enabled == true
        )
    }

    /** The report requirement for an outcome, from the visit's template. */
    fun requirement(visit: Visit, outcome: Visit.Status): Requirement? {
        // Uses the visit's template, or the first template if that id is not cached. Returns null
        // only when no template is cached at all.
        val t = templates.firstOrNull { it.id == visit.api?.templateId }
            ?: templates.firstOrNull() ?: return null
        // These outcome keys must match those sent by report() and read back in week()'s status
        // mapping.
        val key = when (outcome) {
            Visit.Status.Return -> "return_visit_required"
            Visit.Status.NoAccess -> "unable_to_carry_out_work"
            else -> "work_finished"
        }
        return t.outcomeRequirements.firstOrNull { it.outcome == key }
    }

    // ─── Writing ───
    //
    // Commands read the record first for its current version and state, so a step
    // that is already done is not repeated.

    private suspend fun fresh(businessId: String, visitId: String): ApiVisit =
        api.get("/businesses/$businessId/visits/$visitId", ApiVisit.serializer())

    /** Starts a scheduled visit. */
    suspend fun start(businessId: String, visitId: String, key: String) {
        val v = fresh(businessId, visitId)
        // Only a scheduled visit is started. A retry after success returns here without posting.
        if (v.state != "scheduled") return // already started or ended
        api.post(
            "/businesses/$businessId/visits/$visitId/start",
            buildJsonObject {
                putJsonObject("precondition") { put("baseVersion", v.version) }
                put("reportedStartedAt", Instant.now().toString())
            },
            idempotencyKey = key
        ).also { check(it, "the start") }
    }

    suspend fun note(businessId: String, visitId: String, text: String, key: String) {
        api.post(
            "/businesses/$businessId/visits/$visitId/notes",
            buildJsonObject {
                // The note's id is the key itself, so a retried note is the same note.
                put("id", key)
                put("text", text)
                put("capturedAt", Instant.now().toString())
            },
            idempotencyKey = key
        ).also { check(it, "the note") }
    }

    /**
     * Evidence upload: register the media, get an upload ticket, PUT the bytes, then
     * finalise against the media's current version. The register and finalise keys
     * are derived from the media id.
     *
     * Returns the media id: the report carries IDs, never photos.
     */
    suspend fun uploadPhoto(
        businessId: String,
        visitId: String,
        file: File,
        category: String,
        mediaId: String
    ): String {
        val base = "/businesses/$businessId"
        val bytes = file.readBytes()
        // Lowercase hex of the 32-byte digest, 64 characters. Byte 0x0a formats as "0a", and a
        // negative byte such as -1 formats as "ff".
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }

        // Resume rather than replay: read what already exists before repeating a step.
        val existing = runCatching { api.get("$base/media/$mediaId", ApiMedia.serializer()) }.getOrNull()
        // Resumes an earlier attempt. A verified media needs nothing more. An existing but
        // unverified media skips registration and goes straight to a new ticket and upload. Any
        // failure to read counts as absent, so registration is tried.
        if (existing?.state == "verified") return mediaId
        if (existing == null) {
            api.post(
                "$base/media",
                buildJsonObject {
                    put("id", mediaId)
                    put("visitId", visitId)
                    put("category", category)
                    put("fileName", file.name)
                    put("contentType", "image/jpeg")
                    put("sizeBytes", bytes.size)
                    put("sha256", sha)
                    // The file's last-modified time is sent as the capture time.
                    put("capturedAt", Instant.ofEpochMilli(file.lastModified()).toString())
                },
                idempotencyKey = derived(mediaId, "register")
            ).also { check(it, "the photo") }
        }

        // Each attempt asks for a new ticket under a random key, so a retry never reuses an
        // earlier ticket.
        val issued = api.postFor(
            "$base/media/$mediaId/upload-ticket",
            JsonObject(emptyMap()),
            UUID.randomUUID().toString(),
            UploadTicket.serializer()
        )
        api.putBytes(issued.url, issued.requiredHeaders, bytes)

        // Finalise against the CURRENT version of the media.
        val current = api.get("$base/media/$mediaId", ApiMedia.serializer())
        if (current.state == "verified") return mediaId
        api.post(
            "$base/media/$mediaId/finalise",
            buildJsonObject { put("expectedVersion", current.version) },
            idempotencyKey = derived(mediaId, "finalise")
        ).also { check(it, "the photo") }
        return mediaId
    }

    /**
     * The attendance report for a visit; `evidenceIds` are ids of uploaded photos.
     */
    suspend fun report(
        businessId: String,
        visit: Visit,
        outcome: Visit.Status,
        summary: String,
        reason: String,
        evidenceIds: List<String>,
        key: String
    ): OperationReceipt {
        val v = fresh(businessId, visit.id)
        // A visit that has already ended had its report accepted: that is success.
        if (v.state == "ended") return OperationReceipt("accepted")

        val template = templates.firstOrNull { it.id == v.templateId }
            ?: templates.firstOrNull()
            ?: throw IllegalStateException("The office has no report template")

        return api.post(
            "/businesses/$businessId/visits/${visit.id}/attendance-reports",
            buildJsonObject {
                put("id", key)
                putJsonObject("precondition") { put("baseVersion", v.version) }
                // The visit's own template id and version win. Each one falls back to the cached
                // template on its own.
                put("templateId", v.templateId ?: template.id)
                put("templateVersion", v.templateVersion ?: template.version)
                put("reportedEndedAt", Instant.now().toString())
                putJsonObject("content") {
                    put("summary", summary)
                    put(
                        "outcome",
                        when (outcome) {
                            Visit.Status.Return -> "return_visit_required"
                            Visit.Status.NoAccess -> "unable_to_carry_out_work"
                            else -> "work_finished"
                        }
                    )
                    // The reason field is omitted entirely when blank.
                    if (reason.isNotBlank()) put("reason", reason)
                    put("evidenceIds", JsonArray(evidenceIds.map { JsonPrimitive(it) }))
                    put(
                        "participantEngineerIds",
                        JsonArray(listOfNotNull(visit.api?.engineerId).map { JsonPrimitive(it) })
                    )
                }
            },
            idempotencyKey = key
        ).also { check(it, "the attendance") }
    }

    /**
     * Booking a return visit creates a visit on the SAME job in `draft`, then
     * schedules it with a template.
     */
    suspend fun bookReturn(businessId: String, original: Visit, date: String, time: String, key: String) {
        val base = "/businesses/$businessId"
        // The visit id comes from the key, so a retried booking targets the same visit. The create
        // post is simply repeated under its derived key.
        val id = derived(key, "visit")
        val description = "Return visit · ${original.title}"

        api.post(
            "$base/jobs/${original.jobId}/visits",
            buildJsonObject {
                put("id", id)
                put("description", description)
            },
            idempotencyKey = derived(key, "create")
        ).also { check(it, "the return visit") }

        val v = fresh(businessId, id)
        // A visit already out of draft was scheduled by an earlier delivery, so scheduling is
        // skipped.
        if (v.state != "draft") return // already scheduled from a previous delivery
        // Always the first cached template, not the original visit's.
        val template = templates.firstOrNull()
            ?: throw IllegalStateException("The office has no report template")
        // Expects date as yyyy-MM-dd and time as HH:mm. Anything else throws a
        // DateTimeParseException.
        val start = ZonedDateTime.of(
            LocalDate.parse(date), LocalTime.parse(time), london
        )
        api.post(
            "$base/visits/$id/schedule",
            buildJsonObject {
                put("expectedVersion", v.version)
                put("description", description)
                putJsonObject("schedule") {
                    put("startsAt", start.toInstant().toString())
                    // Return visits are always booked for one hour.
                    put("endsAt", start.plusHours(1).toInstant().toString())
                    put("timeZone", "Europe/London")
                }
                put("engineerIds", JsonArray(listOfNotNull(original.api?.engineerId).map { JsonPrimitive(it) }))
                // Access details carry over from the original visit. Without any, "none_required"
                // is sent.
                if (original.access.isNotBlank())
                    putJsonObject("access") {
                        put("kind", "details"); put("instructions", original.access)
                    }
                else
                    putJsonObject("access") { put("kind", "none_required") }
                put("templateId", template.id)
                put("templateVersion", template.version)
            },
            idempotencyKey = derived(key, "schedule")
        ).also { check(it, "the return visit") }
    }

    // ─── Invoicing ───
    //
    // An invoice is created as a draft and then sent; payments are recorded on
    // their own, so each step can be retried safely.

    /**
     * Idempotent: a retry with the same key finds the invoice it already made and
     * does not bill twice.
     */
    suspend fun billVisit(
        businessId: String,
        visit: Visit,
        description: String,
        amountPence: Long,
        key: String
    ): Work.Bill {
        val base = "/businesses/$businessId"
        val invoiceId = derived(key, "invoice")

        // Any failure reading the invoice, not only absence, leads to the create post. The derived
        // create key covers that case on a retry.
        val existing = runCatching { invoice(businessId, invoiceId) }.getOrNull()
        if (existing == null) {
            // The customer is the job's; an invoice cannot be made without one.
            val job = api.get("$base/jobs/${visit.jobId}", ApiJob.serializer())
            val customer = job.customerContactId
                ?: throw IllegalStateException("This job has no customer to bill.")
            api.post(
                "$base/invoices",
                buildJsonObject {
                    put("id", invoiceId)
                    put("customerContactId", customer)
                    put("propertyId", job.propertyId)
                    put("jobId", visit.jobId)
                    put("visitId", visit.id)
                    put("lines", JsonArray(listOf(buildJsonObject {
                        put("description", description)
                        put("quantity", 1)
                        put("unitPricePence", amountPence)
                        // VAT is stated on every line, here as zero.
                        put("vatRatePercent", 0)
                    })))
                },
                idempotencyKey = derived(key, "create")
            ).also { check(it, "the invoice") }
        }

        // Only a draft is sent, so a retry finds a sent invoice and stops.
        val current = invoice(businessId, invoiceId)
        if (current.state == "draft") {
            api.post(
                "$base/invoices/$invoiceId/send",
                buildJsonObject {
                    put("expectedVersion", current.version)
                    put("channel", "customer_chat")
                    // Due 14 days after today's London date.
                    put("dueDate", LocalDate.now(london).plusDays(14).toString())
                    putJsonObject("notifyCustomer") {}
                },
                idempotencyKey = derived(key, "send")
            ).also { check(it, "sending the invoice") }
        }

        return billOf(invoice(businessId, invoiceId))
    }

    suspend fun recordPayment(
        businessId: String,
        invoiceId: String,
        amountPence: Long,
        method: String,
        key: String
    ): Work.Bill {
        val current = invoice(businessId, invoiceId)
        api.post(
            "/businesses/$businessId/invoices/$invoiceId/payments",
            buildJsonObject {
                // The payment id and its key both come from the key, so a retried payment names
                // the same payment.
                put("id", derived(key, "payment"))
                put("expectedVersion", current.version)
                // Never sends more than the current balance, e.g. 5000 against a balance of 3000
                // sends 3000.
                put("amountPence", amountPence.coerceAtMost(current.balancePence))
                put("method", method)
                put("receivedOn", LocalDate.now(london).toString())
            },
            idempotencyKey = derived(key, "pay")
        ).also { check(it, "the payment") }
        return billOf(invoice(businessId, invoiceId))
    }

    private suspend fun invoice(businessId: String, id: String): ApiInvoice =
        api.get("/businesses/$businessId/invoices/$id", ApiInvoice.serializer())

    private fun billOf(i: ApiInvoice): Work.Bill =
        Work.Bill(i.id, i.number, i.state, i.totalPence, i.balancePence, i.paymentStatus ?: "unpaid")

    // ─── Booking requests ───
    //
    // The office's queue of work customers asked for: read it, acknowledge it, or
    // decline it.

    suspend fun bookingRequests(businessId: String): List<BookingSummary> =
        // The office's open queue only.
        api.get(
            "/businesses/$businessId/booking-requests",
            BookingPage.serializer(),
            params = mapOf(
                "status" to "emergency,handed_to_owner,proposed,awaiting_customer"
            )
        ).items

    suspend fun bookingDetail(businessId: String, id: String): BookingDetail =
        api.get("/businesses/$businessId/booking-requests/$id", BookingDetail.serializer())

    /**
     * Each call uses a fresh idempotency key. The expected version ties it to the state that was
     * read. A refusal in the response is thrown as [Refused].
     */
    suspend fun acknowledge(businessId: String, id: String, version: Long) {
        api.postFor(
            "/businesses/$businessId/booking-requests/$id/acknowledge",
            buildJsonObject { put("expectedVersion", version) },
            UUID.randomUUID().toString(),
            OperationReceipt.serializer()
        ).also { check(it, "holding that time") }
    }

    /**
     * Each call uses a fresh idempotency key. The expected version ties it to the state that was
     * read. A refusal in the response is thrown as [Refused].
     */
    suspend fun decline(businessId: String, id: String, version: Long, reason: String) {
        api.postFor(
            "/businesses/$businessId/booking-requests/$id/decline",
            buildJsonObject {
                put("expectedVersion", version)
                put("reason", reason)
            },
            UUID.randomUUID().toString(),
            OperationReceipt.serializer()
        ).also { check(it, "declining the request") }
    }

    /** Opens an assistant conversation and returns the id the office gave it. */
    suspend fun newConversation(businessId: String): String {
        // The id sent is generated here. The returned value is the id in the office's response.
        val id = UUID.randomUUID().toString()
        return api.postFor(
            "/businesses/$businessId/conversations",
            buildJsonObject { put("id", id) },
            null,
            AskConversation.serializer()
        ).id
    }

    /** Send a question, wait for the answer. Polls the REQUEST, not the conversation. */
    @Throws(Refused::class)
    suspend fun ask(businessId: String, conversationId: String, text: String): List<AskMessage> {
        val base = "/businesses/$businessId/conversations/$conversationId"
        val accepted = api.postFor(
            "$base/messages",
            buildJsonObject { put("text", text) },
            UUID.randomUUID().toString(),
            AskAccepted.serializer()
        )
        var request = accepted.request
        val deadline = System.currentTimeMillis() + 100_000
        // Keep polling while the request is still being worked on, up to the deadline.
        val open = setOf("queued", "working", "running", "claimed")
        // Polls every 2 s for at most 100 s, about 50 reads. The loop also ends as soon as the
        // status leaves the open set. A status not in that set, such as "failed", is never polled
        // again.
        while (request.status in open && System.currentTimeMillis() < deadline) {
            delay(2_000)
            request = api.get("$base/requests/${request.id}", AskRequest.serializer())
        }
        // This covers both a failed request and one still open when the deadline passed. The
        // message is the request's own failure message if it gave one.
        if (request.status != "completed") {
            throw Refused(request.failure?.message ?: "The assistant didn’t answer in time. Try again.")
        }

        // Reads a single page of up to 50 messages, not every page. The page is put in
        // seq order before it is returned.
        val page = api.get("$base/messages", AskMessagePage.serializer(), params = mapOf("pageSize" to "50"))
        return page.items.sortedBy { it.seq }
    }

    /**
     * Close the job as the owner. Only an open job is closed.
     */
    suspend fun completeJob(businessId: String, jobId: String, key: String) {
        val base = "/businesses/$businessId"
        val job = api.get("$base/jobs/$jobId", ApiJob.serializer())
        // Only an open job is closed. Any other state returns without posting, which also makes a
        // retry after success a no-op.
        if (job.state != "open") return
        api.post(
            "$base/jobs/$jobId/complete",
            buildJsonObject {
                put("expectedVersion", job.version)
                put("reason", "Owner confirmed no further work remains.")
                put("noFurtherWorkRemaining", true)
            },
            idempotencyKey = derived(key, "complete")
        ).also { check(it, "closing the job") }
    }

    // ─── Dev practice visit ───
    //
    // Builds a practice visit the same way an office would: a contact, a property,
    // a job, and a scheduled visit. Each call adds another.
    suspend fun createTestVisit() {
        val me = api.get("/me", Me.serializer())
        val membership = me.memberships.firstOrNull()
            ?: throw IllegalStateException("Set up your business in the office first.")
        val base = "/businesses/${membership.businessId}"

        // Every id and key is random, so each call creates a new contact, property, job and visit.
        fun newId(): String = UUID.randomUUID().toString()

        // Each command goes out under a fresh key; a refusal names the path.
        suspend fun cmd(path: String, body: JsonObject) {
            check(api.post("$base$path", body, idempotencyKey = newId()), path)
        }

        // Dispatch names an engineer: the membership's own. Make it if it is not
        // there yet.
        val engineerId = membership.engineerId ?: run {
            val id = newId()
            cmd("/engineers", buildJsonObject {
                put("id", id)
                put("displayName", me.displayName.ifBlank { "Engineer" })
                put("userId", me.userId)
            })
            id
        }

        val contactId = newId()
        val propertyId = newId()
        val jobId = newId()
        val visitId = newId()

        cmd("/contacts", buildJsonObject {
            put("id", contactId)
            put("displayName", "Rachel Turner")
            put("phone", "07700 900522")
            putJsonObject("address") {
                put("line1", "18 Oak Road"); put("town", "Bristol")
                put("postcode", "BS7 8AB"); put("countryCode", "GB")
            }
        })

        cmd("/properties", buildJsonObject {
            put("id", propertyId)
            put("label", "18 Oak Road")
            putJsonObject("address") {
                put("line1", "18 Oak Road"); put("town", "Bristol")
                put("postcode", "BS7 8AB"); put("countryCode", "GB")
            }
        })

        cmd("/jobs", buildJsonObject {
            put("id", jobId)
            put("propertyId", propertyId)
            put("customerContactId", contactId)
            // The practice job carries a description, as a real job does.
            put(
                "description",
                "Rattling noise when the hot water starts. Heating and hot water work. No error code."
            )
        })

        // Create in draft, read the version, then schedule against the template.
        cmd("/jobs/$jobId/visits", buildJsonObject {
            put("id", visitId)
            put("description", "Noisy boiler · diagnostic visit")
        })

        // The new draft's version is needed as expectedVersion for the schedule command.
        val v = fresh(businessId = membership.businessId, visitId = visitId)
        val template = api.get("$base/report-templates", TemplatePage.serializer()).items.firstOrNull()
            ?: throw IllegalStateException("No report template in the office yet.")

        // Half past the current hour, e.g. 14:10 gives 14:30 and 14:50 gives 14:30, already past.
        val start = ZonedDateTime.now(london).truncatedTo(ChronoUnit.HOURS)
            .plusMinutes(30)
        cmd("/visits/$visitId/schedule", buildJsonObject {
            put("expectedVersion", v.version)
            put("description", "Noisy boiler · diagnostic visit")
            putJsonObject("schedule") {
                put("startsAt", start.toInstant().toString())
                put("endsAt", start.plusHours(1).toInstant().toString())
                put("timeZone", "Europe/London")
            }
            put("engineerIds", JsonArray(listOf(JsonPrimitive(engineerId))))
            putJsonObject("access") {
                put("kind", "details")
                put("instructions", "Rachel home · park on the drive")
            }
            put("templateId", template.id)
            put("templateVersion", template.version)
        })
    }

    /**
     * Carries a message meant for the user, from the office's refusal or the assistant's failure.
     */
    class Refused(message: String) : Exception(message)
}
