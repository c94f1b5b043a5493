// Stand-in for the business's office API, written from its callers only: it answers every path and body that
// data/LiveRepository.kt sends through api/PlumberApi.kt, and nothing more, plus the postcode look-up of
// ui/jobs/JobsMap.kt. A small server on loopback; records live in memory with versions and states, loaded from
// office-data.json (dates there count from today in Europe/London). The bearer token is the user's email (see
// stubs/firebase). Refusals: a command the app reads as an OperationReceipt answers 200 {"status":"rejected",
// "error":{code,message}} for a stale version, a wrong state, an unmet template requirement or an unknown
// referenced record (a stale attendance report answers "needs_review"); all else is a 4xx Problem: 401 unknown
// token, 403 not a member, 404 no such record, 400 bad body, 409 a conflict on a request the app does not read
// as a receipt (upload tickets, conversations).
package office

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.lang.management.ManagementFactory
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import javax.management.ObjectName
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/** The management face of a running stand-in, so any class loader in the JVM (Robolectric's too) can reset it. */
interface OfficeStandInMBean {
    fun reset()
}

/**
 * Starts the stand-in once per JVM and port, and resets it to its data file. Tests share one server: the first
 * `start()` binds the port and registers the server with the platform MBean server; later calls find it there.
 */
object OfficeServer {

    private fun name(port: Int) = ObjectName("office:type=OfficeStandIn,port=$port")

    /** Starts the stand-in on 127.0.0.1:[port] unless this JVM already runs one there. */
    fun start(port: Int = 8765, data: File = File("stubs/office/office-data.json")) {
        val beans = ManagementFactory.getPlatformMBeanServer()
        synchronized(beans) {
            if (beans.isRegistered(name(port))) return
            val standIn = OfficeStandIn(data)
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            server.createContext("/") { standIn.serve(it) }
            server.start()
            beans.registerMBean(standIn, name(port))
        }
    }

    /** Reloads the data file: every record made or changed since is forgotten. */
    fun reset(port: Int = 8765) {
        ManagementFactory.getPlatformMBeanServer().invoke(name(port), "reset", null, null)
    }

    /** Runs the stand-in on its own: arguments are the data file and the port, both optional. */
    @JvmStatic
    fun main(args: Array<String>) {
        val port = args.getOrNull(1)?.toInt() ?: 8765
        start(port, File(args.getOrNull(0) ?: "stubs/office/office-data.json"))
        println("Office stand-in on http://127.0.0.1:$port (Ctrl-C stops it)")
        Thread.currentThread().join()
    }
}

/** One answer: its HTTP status and JSON body. */
private class Answer(val status: Int, val body: JsonElement)

/** A refusal answered as a Problem: `{"error":{"code","message"}}` with a 4xx status. */
private class Refusal(val status: Int, val code: String, message: String) : Exception(message) {
    val answer get() = Answer(status, obj("error" to obj("code" to code, "message" to message)))
}

private fun problem(status: Int, code: String, message: String): Nothing = throw Refusal(status, code, message)

private fun rejected(code: String, message: String) =
    Answer(200, obj("status" to "rejected", "error" to obj("code" to code, "message" to message)))

private val accepted get() = Answer(200, obj("status" to "accepted"))

// ─── JSON helpers ───

private fun json(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Collection<*> -> JsonArray(value.map(::json))
    else -> error("Not JSON: $value")
}

/** An object of the pairs whose value is not null. */
private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.filter { it.second != null }.associate { it.first to json(it.second) })

private fun JsonObject.with(vararg pairs: Pair<String, Any?>) = JsonObject(this + pairs.associate { it.first to json(it.second) })

/** The record changed, at the next version. */
private fun JsonObject.next(vararg pairs: Pair<String, Any?>) = with(*pairs, "version" to version + 1)

private val JsonObject.version: Long get() = long("version") ?: 1L
private val JsonObject.id: String get() = text("id")!!

private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
private fun JsonObject.long(key: String) = (this[key] as? JsonPrimitive)?.longOrNull
private fun JsonObject.child(key: String) = this[key] as? JsonObject
private fun JsonObject.list(key: String): List<JsonElement> = this[key] as? JsonArray ?: emptyList()
private fun JsonObject.texts(key: String) = list(key).mapNotNull { (it as? JsonPrimitive)?.content }

/** A field the request must carry, else 400. */
private fun JsonObject.need(key: String): String =
    text(key)?.takeIf { it.isNotBlank() } ?: problem(400, "invalid_request", "The request needs “$key”.")

private fun JsonObject.needLong(key: String): Long = long(key) ?: problem(400, "invalid_request", "The request needs “$key” as a number.")

private fun count(n: Int, one: String, many: String = one + "s") = "$n ${if (n == 1) one else many}"

private fun money(pence: Long) = String.format(Locale.UK, "£%.2f", pence / 100.0)

/** A business's records, keyed by the collection names of its paths. */
private class Business(val id: String, val name: String, val members: List<JsonObject>, val link: JsonObject?) {
    val tables = TABLES.associateWith { LinkedHashMap<String, JsonObject>() }
    var invoicesSent = 0

    fun table(name: String) = tables.getValue(name)

    fun find(table: String, id: String, what: String): JsonObject =
        table(table)[id] ?: problem(404, "not_found", "The office has no $what $id.")

    /** A refusal when [table] already holds [id]. */
    fun taken(table: String, id: String) = if (id in table(table)) rejected("already_exists", "The office already has $id in its $table.") else null

    fun put(table: String, record: JsonObject) {
        table(table)[record.id] = record
    }

    companion object {
        val TABLES = listOf(
            "engineers", "contacts", "properties", "jobs", "report-templates", "visits", "media", "invoices",
            "booking-requests", "conversations",
        )
        val OPEN_BOOKINGS = setOf("emergency", "handed_to_owner", "proposed", "awaiting_customer")
    }
}

/** The stand-in itself: its records and the request handling. Every request runs under one lock. */
class OfficeStandIn(private val data: File) : OfficeStandInMBean {

    private val london = ZoneId.of("Europe/London")
    private val reader = Json { ignoreUnknownKeys = true }
    private var pageSize = 2
    private var users = emptyList<JsonObject>()
    private var postcodes = emptyMap<String, List<Double>>()
    private var businesses = emptyMap<String, Business>()

    /** First answers by caller and Idempotency-Key, replayed to a repeat. */
    private val replays = HashMap<String, Answer>()

    init {
        reset()
    }

    @Synchronized
    override fun reset() {
        val root = reader.parseToJsonElement(data.readText()).jsonObject
        pageSize = root.long("pageSize")?.toInt() ?: 2
        users = root.list("users").map { it.jsonObject }
        postcodes = root.child("postcodes").orEmpty().mapValues { (_, v) ->
            (v as JsonArray).mapNotNull { (it as JsonPrimitive).doubleOrNull }
        }
        businesses = root.list("businesses").map { it.jsonObject }.associate { b ->
            val business = Business(b.id, b.text("name")!!, b.list("members").map { it.jsonObject }, b.child("bookingLink"))
            for (table in Business.TABLES) for (record in b.list(table)) business.put(table, loaded(business, table, record.jsonObject))
            business.id to business
        }
        replays.clear()
    }

    /** A record of the data file as the API shows it: versioned, with its relative times made real. */
    private fun loaded(b: Business, table: String, r: JsonObject): JsonObject {
        val base = r.with("version" to r.version)
        fun slot(s: JsonObject): Pair<String, String> {
            val start = ZonedDateTime.of(LocalDate.now(london).plusDays(s.long("day")!!), LocalTime.parse(s.text("at")), london)
            return start.toInstant().toString() to start.plusMinutes(s.long("minutes") ?: 60).toInstant().toString()
        }
        return when (table) {
            "jobs" -> base.with("state" to (r.text("state") ?: "open"))
            "visits" -> {
                val template = b.table("report-templates").values.firstOrNull()
                val scheduled = r.long("day") != null
                JsonObject(base - listOf("day", "at", "minutes", "engineerId")).with(
                    "propertyId" to b.find("jobs", r.need("jobId"), "job").text("propertyId"),
                    "state" to (r.text("state") ?: "scheduled"),
                    "schedule" to if (scheduled) slot(r).let { (s, e) -> obj("startsAt" to s, "endsAt" to e, "timeZone" to "Europe/London") } else null,
                    "access" to r.text("access")?.let { obj("kind" to "details", "instructions" to it) },
                    "assignments" to listOfNotNull(r.text("engineerId")).map { obj("engineerId" to it) },
                    "templateId" to if (scheduled) template?.id else null,
                    "templateVersion" to if (scheduled) template?.version else null,
                )
            }
            "booking-requests" -> {
                val s = r.child("slot") ?: return base
                val (start, end) = slot(s)
                JsonObject(base - "slot").with(
                    "visit" to obj("start" to start, "end" to end),
                    "candidate" to obj(
                        "job" to obj("customerName" to r.text("customerName")),
                        "visit" to obj("start" to start, "end" to end, "reason" to s.text("reason"), "engineerId" to r.child("engineer")?.text("id")),
                    ),
                )
            }
            else -> base
        }
    }

    // ─── HTTP ───

    fun serve(exchange: HttpExchange) {
        try {
            val bytes = exchange.requestBody.readBytes()
            val answer = try {
                synchronized(this) { route(exchange, bytes) }
            } catch (refusal: Refusal) {
                refusal.answer
            } catch (e: Exception) {
                Answer(500, obj("error" to obj("code" to "internal", "message" to "The office stand-in failed: $e")))
            }
            val out = answer.body.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(answer.status, out.size.toLong())
            exchange.responseBody.write(out)
        } finally {
            exchange.close()
        }
    }

    private fun route(exchange: HttpExchange, bytes: ByteArray): Answer {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path.trim('/').split('/')
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        if (method == "POST" && path == listOf("postcodes")) return postcodes(body(bytes))
        // The upload URL is the ticket: it carries no bearer token.
        if (method == "PUT" && path.size == 3 && path[0] == "uploads") return upload(path[1], path[2], bytes)

        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            ?: problem(401, "unauthenticated", "Sign in to reach the office.")
        val user = users.firstOrNull { it.text("email").equals(token, ignoreCase = true) }
            ?: problem(401, "unknown_account", "This account isn’t known to the office.")
        if (method == "GET" && path == listOf("me")) return me(user)
        if (path.size < 3 || path[0] != "businesses") problem(404, "not_found", "The office has no ${exchange.requestURI.path}.")
        val business = businesses[path[1]] ?: problem(404, "not_found", "The office has no business ${path[1]}.")
        if (business.members.none { it.text("userId") == user.id }) {
            problem(403, "not_a_member", "This account isn’t a member of ${business.name}.")
        }
        val key = exchange.requestHeaders.getFirst("Idempotency-Key")?.let { "${user.id} $it" }
        if (method == "POST" && key != null) replays[key]?.let { return it }
        val answer = try {
            inBusiness(business, method, path.drop(2), query, bytes, exchange.requestHeaders.getFirst("Host"))
        } catch (refusal: Refusal) {
            refusal.answer
        }
        if (method == "POST" && key != null) replays[key] = answer
        return answer
    }

    private fun body(bytes: ByteArray): JsonObject =
        runCatching { reader.parseToJsonElement(String(bytes)).jsonObject }.getOrNull()
            ?: problem(400, "invalid_request", "The request body isn’t a JSON object.")

    private fun me(user: JsonObject) = Answer(200, obj(
        "userId" to user.id,
        "displayName" to user.text("displayName"),
        "memberships" to businesses.values.mapNotNull { b ->
            b.members.firstOrNull { it.text("userId") == user.id }?.let { JsonObject(it - "userId").with("businessId" to b.id, "businessName" to b.name) }
        },
    ))

    private fun inBusiness(b: Business, method: String, path: List<String>, query: Map<String, String>, bytes: ByteArray, host: String?): Answer {
        val table = path[0]
        val id = path.getOrNull(1).orEmpty()
        val route = method + " " + path.mapIndexed { i, s -> if (i % 2 == 1) "*" else s }.joinToString("/")
        val body by lazy { body(bytes) }
        return when (route) {
            "GET visits", "GET properties", "GET jobs", "GET contacts", "GET engineers" -> page(b.table(table).values.toList(), query["pageToken"])
            "GET report-templates" -> Answer(200, obj("items" to b.table(table).values.toList(), "page" to obj()))
            "GET booking-link" -> Answer(200, obj("link" to (b.link ?: problem(404, "not_found", "${b.name} has no booking link."))))
            "GET visits/*", "GET jobs/*", "GET invoices/*", "GET booking-requests/*" -> Answer(200, b.find(table, id, table.trimEnd('s')))
            "GET media/*" -> Answer(200, JsonObject(b.find(table, id, "photo") - "ticket"))
            "POST engineers", "POST contacts", "POST properties" -> create(b, table, body)
            "POST jobs" -> createJob(b, body)
            "POST jobs/*/visits" -> createVisit(b, id, body)
            "POST visits/*/schedule" -> schedule(b, id, body)
            "POST visits/*/start" -> start(b, id, body)
            "POST visits/*/notes" -> note(b, id, body)
            "POST visits/*/attendance-reports" -> report(b, id, body)
            "POST jobs/*/complete" -> completeJob(b, id, body)
            "POST media" -> register(b, body)
            "POST media/*/upload-ticket" -> ticket(b, id, host)
            "POST media/*/finalise" -> finalise(b, id, body)
            "POST invoices" -> createInvoice(b, body)
            "POST invoices/*/send" -> send(b, id, body)
            "POST invoices/*/payments" -> pay(b, id, body)
            "GET booking-requests" -> bookingRequests(b, query["status"])
            "POST booking-requests/*/acknowledge" -> acknowledge(b, id, body)
            "POST booking-requests/*/decline" -> decline(b, id, body)
            "POST conversations" -> conversation(b, body)
            "POST conversations/*/messages" -> ask(b, id, body)
            "GET conversations/*/messages" -> messages(b, id, query["pageSize"])
            "GET conversations/*/requests/*" -> Answer(200, b.find(table, id, "conversation").child("requests")?.child(path[3])
                ?: problem(404, "not_found", "The office has no assistant request ${path[3]}."))
            else -> problem(404, "not_found", "The office has no $method /${path.joinToString("/")}.")
        }
    }

    /** One page of a list; the page token is the offset of the page's first item. */
    private fun page(items: List<JsonObject>, token: String?): Answer {
        val from = token?.toIntOrNull()?.coerceIn(0, items.size) ?: 0
        val to = minOf(from + pageSize, items.size)
        return Answer(200, obj("items" to items.subList(from, to), "page" to obj("nextPageToken" to if (to < items.size) "$to" else null)))
    }

    /** A stale expected version refused, or null when it matches. */
    private fun stale(record: JsonObject, expected: Long, what: String) =
        if (expected == record.version) null
        else rejected("version_conflict", "The $what changed in the office (version ${record.version}, not $expected). Reload and try again.")

    // ─── Records made by the app ───

    private fun create(b: Business, table: String, body: JsonObject): Answer {
        val id = body.need("id")
        b.taken(table, id)?.let { return it }
        b.put(table, if (table == "engineers") body.with("version" to 1L, "active" to true) else body.with("version" to 1L))
        return accepted
    }

    private fun createJob(b: Business, body: JsonObject): Answer {
        val id = body.need("id")
        b.taken("jobs", id)?.let { return it }
        if (body.need("propertyId") !in b.table("properties")) return rejected("unknown_property", "The office has no property ${body.text("propertyId")}.")
        b.put("jobs", body.with("version" to 1L, "state" to "open"))
        return accepted
    }

    /** A new visit on a job, in draft until it is scheduled. */
    private fun createVisit(b: Business, jobId: String, body: JsonObject): Answer {
        val job = b.find("jobs", jobId, "job")
        val id = body.need("id")
        b.taken("visits", id)?.let { return it }
        if (job.text("state") != "open") return rejected("invalid_state", "This job is closed, so it takes no new visits.")
        b.put("visits", obj(
            "id" to id, "version" to 1L, "jobId" to jobId, "propertyId" to job.text("propertyId"), "state" to "draft",
            "description" to body.text("description").orEmpty(),
        ))
        return accepted
    }

    private fun schedule(b: Business, visitId: String, body: JsonObject): Answer {
        val visit = b.find("visits", visitId, "visit")
        val expected = body.needLong("expectedVersion")
        val times = body.child("schedule") ?: problem(400, "invalid_request", "The request needs “schedule”.")
        val (startsAt, endsAt) = times.need("startsAt") to times.need("endsAt")
        stale(visit, expected, "visit")?.let { return it }
        if (visit.text("state") != "draft") return rejected("invalid_state", "This visit is already ${visit.text("state")}.")
        val engineers = body.texts("engineerIds")
        val template = b.table("report-templates")[body.need("templateId")]
            ?: return rejected("unknown_template", "The office has no report template ${body.text("templateId")}.")
        b.put("visits", visit.next(
            "state" to "scheduled",
            "description" to (body.text("description") ?: visit.text("description")),
            "schedule" to obj("startsAt" to startsAt, "endsAt" to endsAt, "timeZone" to times.text("timeZone")),
            "assignments" to engineers.map { obj("engineerId" to it) },
            "access" to (body.child("access") ?: obj("kind" to "none_required")),
            "templateId" to template.id,
            "templateVersion" to (body.long("templateVersion") ?: template.version),
        ))
        return accepted
    }

    private fun start(b: Business, visitId: String, body: JsonObject): Answer {
        val visit = b.find("visits", visitId, "visit")
        val base = body.child("precondition")?.needLong("baseVersion") ?: body.needLong("precondition")
        stale(visit, base, "visit")?.let { return it }
        if (visit.text("state") != "scheduled") return rejected("invalid_state", "Only a scheduled visit can be started; this one is ${visit.text("state")}.")
        b.put("visits", visit.next("state" to "in_progress", "startedAt" to (body.text("reportedStartedAt") ?: Instant.now().toString())))
        return accepted
    }

    /** A note lands on the visit; a note id already there is the same note. */
    private fun note(b: Business, visitId: String, body: JsonObject): Answer {
        val visit = b.find("visits", visitId, "visit")
        val note = obj("id" to body.need("id"), "text" to body.need("text"), "capturedAt" to body.text("capturedAt"))
        if (visit.list("notes").none { (it as JsonObject).id == note.id }) b.put("visits", visit.with("notes" to visit.list("notes") + note))
        return accepted
    }

    /**
     * Ends the visit with its outcome once the template's requirements for that outcome are met. A report made
     * against an older version of the visit is kept for the office to review and changes nothing yet.
     */
    private fun report(b: Business, visitId: String, body: JsonObject): Answer {
        val visit = b.find("visits", visitId, "visit")
        val base = body.child("precondition")?.needLong("baseVersion") ?: body.needLong("precondition")
        val content = body.child("content") ?: problem(400, "invalid_request", "The request needs “content”.")
        val outcome = content.need("outcome")
        if (visit.text("state") != "in_progress") return rejected("invalid_state", "Start the visit before reporting it; it is ${visit.text("state")}.")
        val template = b.table("report-templates")[body.need("templateId")]
            ?: return rejected("unknown_template", "The office has no report template ${body.text("templateId")}.")
        val requirement = template.list("outcomeRequirements").map { it.jsonObject }.firstOrNull { it.text("outcome") == outcome } ?: obj()
        if ((requirement["summaryRequired"] as? JsonPrimitive)?.content != "false" && content.text("summary").isNullOrBlank()) {
            return rejected("summary_required", "This outcome needs a summary.")
        }
        if ((requirement["reasonRequired"] as? JsonPrimitive)?.content == "true" && content.text("reason").isNullOrBlank()) {
            return rejected("reason_required", "This outcome needs a reason.")
        }
        val evidence = content.texts("evidenceIds").map { id ->
            b.table("media")[id]?.takeIf { it.text("state") == "verified" && it.text("visitId") == visitId }
                ?: return rejected("evidence_not_ready", "Photo $id isn’t a finished upload for this visit.")
        }
        for (need in requirement.list("evidence").map { it.jsonObject }) {
            val category = need.text("category")
            val count = evidence.count { it.text("category") == category }
            if (count < (need.long("minimumCount") ?: 1)) {
                return rejected("evidence_missing", "The report template needs ${need.long("minimumCount")} $category photo(s) for this outcome; the report has $count.")
            }
        }
        val report = content.with("id" to body.need("id"), "templateVersion" to body.long("templateVersion"), "reportedEndedAt" to body.text("reportedEndedAt"))
        if (base != visit.version) {
            val reviewId = UUID.randomUUID().toString()
            b.put("visits", visit.with("reportsInReview" to visit.list("reportsInReview") + report.with("reviewId" to reviewId)))
            return Answer(200, obj("status" to "needs_review", "reviewId" to reviewId))
        }
        b.put("visits", visit.next("state" to "ended", "outcome" to outcome, "report" to report))
        return accepted
    }

    private fun completeJob(b: Business, jobId: String, body: JsonObject): Answer {
        val job = b.find("jobs", jobId, "job")
        stale(job, body.needLong("expectedVersion"), "job")?.let { return it }
        if (job.text("state") != "open") return rejected("invalid_state", "This job is already ${job.text("state")}.")
        b.table("visits").values.firstOrNull { it.text("jobId") == jobId && it.text("state") in setOf("scheduled", "in_progress") }
            ?.let { return rejected("visits_open", "“${it.text("description")}” is still booked on this job.") }
        b.put("jobs", job.next("state" to "completed", "completionReason" to body.text("reason")))
        return accepted
    }

    // ─── Photos ───

    private fun register(b: Business, body: JsonObject): Answer {
        val id = body.need("id")
        b.taken("media", id)?.let { return it }
        if (body.need("visitId") !in b.table("visits")) return rejected("unknown_visit", "The office has no visit ${body.text("visitId")}.")
        body.need("category"); body.need("contentType"); body.needLong("sizeBytes")
        body.need("sha256")
        b.put("media", body.with("version" to 1L, "state" to "registered"))
        return accepted
    }

    /** A one-time upload URL on this server. */
    private fun ticket(b: Business, mediaId: String, host: String?): Answer {
        val media = b.find("media", mediaId, "photo")
        if (media.text("state") == "verified") problem(409, "invalid_state", "This photo is already uploaded.")
        val ticket = UUID.randomUUID().toString()
        b.put("media", media.with("ticket" to ticket))
        return Answer(200, obj(
            "mediaId" to mediaId,
            "url" to "http://${host ?: "127.0.0.1:8765"}/uploads/$mediaId/$ticket",
            "requiredHeaders" to obj("Content-Type" to media.text("contentType")),
        ))
    }

    /** The bytes of a registered photo, checked against its registration. */
    private fun upload(mediaId: String, ticket: String, bytes: ByteArray): Answer {
        val b = businesses.values.firstOrNull { it.table("media")[mediaId]?.text("ticket") == ticket }
            ?: problem(404, "unknown_ticket", "This upload link isn’t valid (any more).")
        val media = b.table("media").getValue(mediaId)
        if (bytes.size.toLong() != media.long("sizeBytes")) {
            problem(400, "size_mismatch", "The photo was registered as ${media.long("sizeBytes")} bytes; ${bytes.size} arrived.")
        }
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        if (!sha.equals(media.text("sha256"), ignoreCase = true)) problem(400, "checksum_mismatch", "The photo’s bytes don’t match its registered SHA-256.")
        b.put("media", JsonObject(media - "ticket").next("state" to "uploaded"))
        return Answer(200, obj())
    }

    private fun finalise(b: Business, mediaId: String, body: JsonObject): Answer {
        val media = b.find("media", mediaId, "photo")
        stale(media, body.needLong("expectedVersion"), "photo")?.let { return it }
        if (media.text("state") != "uploaded") return rejected("not_uploaded", "The photo’s bytes haven’t arrived yet; it is ${media.text("state")}.")
        b.put("media", media.next("state" to "verified"))
        return accepted
    }

    // ─── Invoices ───

    private fun createInvoice(b: Business, body: JsonObject): Answer {
        val id = body.need("id")
        b.taken("invoices", id)?.let { return it }
        val contact = body.need("customerContactId")
        if (contact !in b.table("contacts")) return rejected("unknown_contact", "The office has no contact $contact.")
        val lines = body.list("lines").map { it.jsonObject }
        if (lines.isEmpty()) return rejected("no_lines", "An invoice needs at least one line.")
        val total = lines.sumOf { (it.long("quantity") ?: 1) * it.needLong("unitPricePence") * (100 + (it.long("vatRatePercent") ?: 0)) / 100 }
        b.put("invoices", body.with("version" to 1L, "state" to "draft", "totalPence" to total, "balancePence" to total, "paymentStatus" to "unpaid"))
        return accepted
    }

    /** Sends a draft: it takes the business's next number. */
    private fun send(b: Business, invoiceId: String, body: JsonObject): Answer {
        val invoice = b.find("invoices", invoiceId, "invoice")
        stale(invoice, body.needLong("expectedVersion"), "invoice")?.let { return it }
        if (invoice.text("state") != "draft") return rejected("invalid_state", "This invoice is already ${invoice.text("state")}.")
        b.invoicesSent += 1
        b.put("invoices", invoice.next(
            "state" to "sent", "number" to "INV-%04d".format(b.invoicesSent), "dueDate" to body.text("dueDate"), "channel" to body.text("channel"),
        ))
        return accepted
    }

    private fun pay(b: Business, invoiceId: String, body: JsonObject): Answer {
        val invoice = b.find("invoices", invoiceId, "invoice")
        val id = body.need("id")
        if (invoice.list("payments").any { (it as JsonObject).id == id }) return accepted
        stale(invoice, body.needLong("expectedVersion"), "invoice")?.let { return it }
        when (invoice.text("state")) {
            "paid" -> return rejected("invalid_state", "This invoice is already paid in full.")
            "draft" -> return rejected("invalid_state", "Send the invoice before recording a payment.")
        }
        val amount = body.needLong("amountPence")
        val balance = invoice.long("balancePence") ?: 0
        if (amount <= 0) return rejected("invalid_amount", "A payment must be for more than nothing.")
        if (amount > balance) return rejected("overpayment", "That is more than the ${money(balance)} left to pay.")
        val left = balance - amount
        b.put("invoices", invoice.next(
            "balancePence" to left,
            "paymentStatus" to if (left == 0L) "paid" else "partially_paid",
            "state" to if (left == 0L) "paid" else "sent",
            "payments" to invoice.list("payments") + obj("id" to id, "amountPence" to amount, "method" to body.text("method"), "receivedOn" to body.text("receivedOn")),
        ))
        return accepted
    }

    // ─── Booking requests ───

    private fun bookingRequests(b: Business, status: String?): Answer {
        val wanted = status?.split(',')?.map { it.trim() }?.toSet()
        val items = b.table("booking-requests").values
            .filter { wanted == null || it.text("status") in wanted }
            .map { JsonObject(it - listOf("messages", "candidate", "engineer", "declineReason")) }
        return Answer(200, obj("items" to items, "page" to obj()))
    }

    /** Holds the proposed time: the request then waits for the customer to confirm. */
    private fun acknowledge(b: Business, id: String, body: JsonObject): Answer {
        val request = b.find("booking-requests", id, "booking request")
        bookingConflict(request, body)?.let { return it }
        if (request.text("status") !in setOf("emergency", "handed_to_owner", "proposed")) {
            return rejected("invalid_state", "This request is ${request.text("status")}, so there is nothing to hold.")
        }
        b.put("booking-requests", request.next(
            "status" to "awaiting_customer", "holdExpiresAt" to Instant.now().plusSeconds(24 * 3600).toString(),
        ))
        return accepted
    }

    private fun decline(b: Business, id: String, body: JsonObject): Answer {
        val request = b.find("booking-requests", id, "booking request")
        val reason = body.text("reason")?.takeIf { it.isNotBlank() } ?: problem(400, "reason_required", "Give the customer a reason.")
        bookingConflict(request, body)?.let { return it }
        if (request.text("status") !in Business.OPEN_BOOKINGS) return rejected("invalid_state", "This request is already ${request.text("status")}.")
        b.put("booking-requests", request.next(
            "status" to "declined", "declineReason" to reason,
            "messages" to request.list("messages") + obj("seq" to request.list("messages").size + 1, "authorKind" to "business", "text" to reason),
        ))
        return accepted
    }

    private fun bookingConflict(request: JsonObject, body: JsonObject) =
        if (body.needLong("expectedVersion") == request.version) null
        else rejected("version_conflict", "This request changed since you opened it. Reload it and try again.")

    // ─── The assistant ───

    private fun conversation(b: Business, body: JsonObject): Answer {
        val id = body.need("id")
        if (id in b.table("conversations")) problem(409, "already_exists", "The office already has conversation $id.")
        b.put("conversations", obj("id" to id, "messages" to emptyList<Any>(), "requests" to obj()))
        return Answer(200, obj("id" to id))
    }

    /** Takes a question and answers it at once from the business's records; the request is then completed. */
    private fun ask(b: Business, conversationId: String, body: JsonObject): Answer {
        val conversation = b.find("conversations", conversationId, "conversation")
        val question = body.need("text")
        val messages = conversation.list("messages")
        val (text, blocks) = answer(b, question)
        val asked = obj("id" to UUID.randomUUID().toString(), "seq" to messages.size + 1, "authorKind" to "user", "text" to question)
        val answered = obj(
            "id" to UUID.randomUUID().toString(), "seq" to messages.size + 2, "authorKind" to "assistant", "text" to text,
            "output" to obj("blocks" to blocks),
        )
        val request = obj("id" to UUID.randomUUID().toString(), "status" to "completed")
        b.put("conversations", conversation.with(
            "messages" to messages + asked + answered,
            "requests" to (conversation.child("requests") ?: obj()).with(request.id to request),
        ))
        return Answer(200, obj("request" to request))
    }

    /** The newest [pageSize] messages of a conversation. */
    private fun messages(b: Business, conversationId: String, pageSize: String?): Answer {
        val all = b.find("conversations", conversationId, "conversation").list("messages")
        val size = pageSize?.toIntOrNull()?.coerceIn(1, 100) ?: 20
        val items = all.takeLast(size)
        return Answer(200, obj("items" to items, "page" to obj()))
    }

    /** The answer's text and its record blocks, from the topics the question's words name. */
    private fun answer(b: Business, question: String): Pair<String, List<JsonObject>> {
        val q = question.lowercase()
        val texts = mutableListOf<String>()
        val blocks = mutableListOf<JsonObject>()
        fun block(title: String, records: List<JsonObject>) {
            if (records.isNotEmpty()) blocks += obj("type" to "records", "title" to title, "records" to records)
        }
        if (Regex("visit|job|today|tomorrow|week|schedule|diary|booked").containsMatchIn(q)) {
            // The period the question names, today where it names none; weeks run Monday to Sunday.
            val today = LocalDate.now(london)
            val monday = today.with(DayOfWeek.MONDAY)
            val (period, days) = when {
                "next week" in q -> "next week" to monday.plusWeeks(1)..monday.plusDays(13)
                "this week" in q -> "this week" to monday..monday.plusDays(6)
                "tomorrow" in q -> "tomorrow" to today.plusDays(1)..today.plusDays(1)
                else -> "today" to today..today
            }
            val visits = b.table("visits").values.filter { it.text("state") !in setOf("draft", "cancelled") }
                .mapNotNull { v -> v.child("schedule")?.text("startsAt")?.let { Instant.parse(it).atZone(london) to v } }
                .filter { it.first.toLocalDate() in days }.sortedBy { it.first }
            val at = DateTimeFormatter.ofPattern(if (days.start == days.endInclusive) "HH:mm" else "EEE d MMM, HH:mm", Locale.UK)
            texts += "${count(visits.size, "visit")} $period."
            block("Visits $period", visits.map { (start, v) ->
                val contact = b.table("jobs")[v.text("jobId")]?.text("customerContactId")?.let { b.table("contacts")[it] }
                val engineers = v.list("assignments").mapNotNull { b.table("engineers")[(it as JsonObject).text("engineerId")]?.text("displayName") }
                obj(
                    "kind" to "visit",
                    "label" to "${at.format(start)} · ${contact?.text("displayName") ?: v.text("description")}",
                    "detail" to (engineers.ifEmpty { listOf("Unassigned") } + listOfNotNull(v.text("state"))).joinToString(" · "),
                )
            })
        }
        if (Regex("invoice|owe|owing|paid|payment|money|balance").containsMatchIn(q)) {
            val open = b.table("invoices").values.filter { it.text("state") == "sent" }
            texts += "${count(open.size, "open invoice")}, ${money(open.sumOf { it.long("balancePence") ?: 0 })} outstanding."
            block("Open invoices", open.map {
                obj("kind" to "invoice", "label" to (it.text("number") ?: it.id), "detail" to "${money(it.long("balancePence") ?: 0)} of ${money(it.long("totalPence") ?: 0)} left to pay")
            })
        }
        if (Regex("booking|request|enquir").containsMatchIn(q)) {
            val open = b.table("booking-requests").values.filter { it.text("status") in Business.OPEN_BOOKINGS }
            val needs = open.count { it.text("status") != "awaiting_customer" }
            texts += "${count(open.size, "booking request")} open, ${count(needs, "needing", "needing")} you."
            block("Booking requests", open.map {
                obj("kind" to "booking", "label" to listOfNotNull(it.text("title"), it.text("customerName")).joinToString(" · "),
                    "detail" to listOfNotNull(it.text("status"), it.text("postcode")).joinToString(" · "))
            })
        }
        if (texts.isEmpty()) texts += "I can answer from ${b.name}’s records about visits, open invoices and booking requests."
        return texts.joinToString(" ") to blocks
    }

    // ─── Postcodes ───

    /** Latitude and longitude of the postcodes this office knows; null for any other. */
    private fun postcodes(body: JsonObject): Answer {
        val result = body.texts("postcodes").map { query ->
            val point = postcodes[query.trim().uppercase().replace(Regex("\\s+"), " ")]
            JsonObject(mapOf("query" to json(query), "result" to json(point?.let { obj("latitude" to it[0], "longitude" to it[1]) })))
        }
        return Answer(200, obj("status" to 200, "result" to result))
    }
}
