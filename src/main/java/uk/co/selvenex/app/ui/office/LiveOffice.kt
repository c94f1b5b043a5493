/*
 * Shows the office screen with two tabs: the customers' booking requests and a question-and-answer
 * thread with the office assistant. LiveOffice picks what to show from two saved values: the
 * chosen tab and the id of the open request. An open request shows Request, which loads the
 * request's detail from WorkdayStore. Its hold and decline buttons launch the suspend blocks built
 * at the top of the file, and these write the outcome back into shared MutableState holders. Ask
 * sends each question to the store and replaces its local thread with the answer. Failures show as
 * Bad notices through messageOf.
 */
package uk.co.selvenex.app.ui.office

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.co.selvenex.app.api.AskMessage
import uk.co.selvenex.app.api.BookingDetail
import uk.co.selvenex.app.api.CandidateJob
import uk.co.selvenex.app.data.WorkdayStore
import uk.co.selvenex.app.ui.components.Empty
import uk.co.selvenex.app.ui.components.Expandable
import uk.co.selvenex.app.ui.components.Field
import uk.co.selvenex.app.ui.components.Heading
import uk.co.selvenex.app.ui.components.Icons
import uk.co.selvenex.app.ui.components.ListRow
import uk.co.selvenex.app.ui.components.Notice
import uk.co.selvenex.app.ui.components.NoticeTone
import uk.co.selvenex.app.ui.components.Pill
import uk.co.selvenex.app.ui.components.SectionLabel
import uk.co.selvenex.app.ui.components.TextLink
import uk.co.selvenex.app.ui.components.Tone
import uk.co.selvenex.app.ui.components.WideBtn
import uk.co.selvenex.app.ui.theme.Tokens
import uk.co.selvenex.app.ui.visit.BackRow

// Accepts the request and, if the store reported no problem, tells the user the slot is held.
internal fun acknowledgeBlock(
    store: WorkdayStore,
    d: BookingDetail,
    job: CandidateJob?,
    problem: MutableState<String?>,
    busy: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    problem.value = store.acknowledge(d.id, d.version)
    busy.value = false
    if (problem.value == null) {
        // busy is cleared before this check, so the button comes back whether or not a problem was
        // reported. With no job, the message reads "Holding Tue 17 Dec, 14:00. The customer is
        // asked to confirm."
        store.say(
            "Holding " + whenOf(d.visit?.start) + ". " +
                (job?.customerName ?: "The customer") + " is asked to confirm."
        )
    }
}

// Declines the request with a reason and, if the store reported no problem, confirms it to the user.
internal fun declineBlock(
    store: WorkdayStore,
    d: BookingDetail,
    reason: String,
    job: CandidateJob?,
    problem: MutableState<String?>,
    declining: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    problem.value = store.decline(d.id, d.version, reason)
    declining.value = false
    if (problem.value == null) {
        // substringBefore(' ') keeps only the first word of the name, or the whole name if it has
        // no space; with no job or no name the message starts "Declined. They".
        store.say(
            "Declined. " + (job?.customerName?.substringBefore(' ') ?: "They") +
                " will see why on their booking link."
        )
    }
}

/**
 * Built as a suspend block so it can be handed straight to LaunchedEffect, in the same way the two
 * action blocks above are handed to launch.
 */
internal fun refreshRequestsBlock(store: WorkdayStore): suspend CoroutineScope.() -> Unit = {
    store.refreshRequests()
}

/** An ISO instant as London time, e.g. "Tue 17 Dec, 14:00"; "the proposed time" when absent. */
internal fun whenOf(iso: String?): String =
    runCatching { OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.of("Europe/London")).format(DateTimeFormatter.ofPattern("EEE d MMM, HH:mm", Locale.UK)) }
        .getOrDefault("the proposed time")

// A failed call's own message, or the fallback; a cancelled call stays cancelled.
private fun messageOf(e: Exception, fallback: String): String =
    if (e is CancellationException) throw e else e.message ?: fallback

// The live office: customers' booking requests and the office assistant.
@Composable
fun LiveOffice(store: WorkdayStore, onWeb: () -> Unit) {
    // Holds either "requests" or "ask". rememberSaveable keeps the chosen tab across configuration
    // changes.
    var tab by rememberSaveable { mutableStateOf("requests") }
    // Holds the id of the request being viewed, or null to show the list. It is saved like tab, so
    // an open request stays open after rotation.
    var open by rememberSaveable { mutableStateOf<String?>(null) }
    // The request list is fetched again each time the office opens.
    LaunchedEffect(Unit, refreshRequestsBlock(store))
    Column {
        Heading(store.day.businessName, "Office") { TextLink("Web office", icon = Icons.external, onClick = onWeb) }
        Row(Modifier.fillMaxWidth().padding(bottom = 14.dp), horizontalArrangement = Arrangement.spacedBy(22.dp)) {
            // `to` binds looser than `+`, so the count is part of the label. For example, three
            // requests give "Booking requests · 3", and none gives just "Booking requests".
            listOf("requests" to "Booking requests" + if (store.requests.isEmpty()) "" else " · ${store.requests.size}", "ask" to "Ask Office").forEach { (k, t) ->
                Text(t, style = MaterialTheme.typography.labelLarge, color = if (tab == k) Tokens.accent else Tokens.muted, modifier = Modifier.clickable { tab = k }.padding(vertical = 8.dp))
            }
        }
        // open is a delegated var and cannot be smart-cast, so it is copied to a local val before
        // it is passed as a non-null String.
        val id = open
        // The order of cases matters. The ask tab wins even while a request is open, and an open
        // request replaces the list until its back action sets open to null.
        when {
            tab == "ask" -> Ask(store)
            id != null -> Request(store, id) { open = null }
            else -> {
                // With no requests the empty message shows, and the forEach below draws nothing.
                if (store.requests.isEmpty()) Empty("No booking requests.", "Requests from your booking link appear here.")
                // Each subtitle joins only the parts that are not null, and the status has its
                // underscores turned into spaces. For example, a status of "on_hold" reads "on
                // hold".
                store.requests.forEach { r ->
                    ListRow(Icons.jobs, r.title ?: "Booking request", listOfNotNull(r.customerName, r.postcode, r.visit?.start?.let(::whenOf), r.status.replace('_', ' ')).joinToString(" · ")) { open = r.id }
                }
            }
        }
    }
}

/**
 * Shows one request and offers to hold its proposed time or decline it. The detail is fetched from
 * the store, and the actions run in this composable's coroutine scope.
 */
@Composable
private fun Request(store: WorkdayStore, id: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Keyed on id, so opening a different request resets the detail to null. The previous request
    // is then not shown while the new one loads.
    var detail by remember(id) { mutableStateOf<BookingDetail?>(null) }
    // problem, busy and declining are kept as MutableState objects rather than delegated
    // properties, because the block builders write them from inside their coroutines.
    val problem = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val declining = remember { mutableStateOf(false) }
    var declineOpen by remember { mutableStateOf(false) }
    var reason by remember { mutableStateOf("") }
    // Loaded again whenever the list is refreshed, which holding or declining does.
    LaunchedEffect(id, store.requests) {
        // messageOf rethrows cancellation. The effect restarting on a new requests list therefore
        // ends quietly instead of being shown as a failed load.
        try { detail = store.bookingDetail(id) } catch (e: Exception) { problem.value = messageOf(e, "Couldn’t load that request.") }
    }
    Column {
        BackRow("Booking requests", onBack)
        val d = detail
        // Notice returns Unit, so the `?.let` result is non-null whenever there is a problem.
        // "Loading…" shows only while there is neither a detail nor a problem.
        if (d == null) problem.value?.let { Notice(it, NoticeTone.Bad) } ?: Text("Loading…", color = Tokens.muted)
        else {
            // The candidate job may be absent. It serves as the fallback for the customer name and
            // is passed to both action blocks for their messages.
            val job = d.candidate?.job
            // The heading prefers the request's own customer name over the job's and appends the
            // postcode when there is one.
            Heading(listOfNotNull(d.customerName ?: job?.customerName, d.postcode).joinToString(" · "), d.title ?: "Booking request") { Pill(d.status.replace('_', ' ')) }
            d.visit?.start?.let { Text("Proposed: " + whenOf(it), style = MaterialTheme.typography.bodyMedium) }
            d.handoverReason?.let { Text("Handed to you: $it", Modifier.padding(top = 6.dp), color = Tokens.muted, style = MaterialTheme.typography.bodySmall) }
            if (d.messages.isNotEmpty()) SectionLabel("Messages")
            // A message with no text still shows its author kind followed by an empty text after
            // the colon.
            d.messages.forEach { m -> Text("${m.authorKind}: ${m.text ?: ""}", Modifier.padding(vertical = 4.dp), style = MaterialTheme.typography.bodySmall) }
            // This same notice also shows the decline validation message and any failure reported
            // by the hold or decline blocks.
            problem.value?.let { Notice(it, NoticeTone.Bad, Modifier.padding(top = 10.dp)) }
            Spacer(Modifier.height(12.dp))
            // The button is disabled while busy, and busy is set before launching, so a second tap
            // cannot start a second acknowledge. acknowledgeBlock clears busy when the store
            // returns.
            WideBtn("Hold this time", enabled = !busy.value, icon = Icons.check) {
                busy.value = true
                scope.launch(block = acknowledgeBlock(store, d, job, problem, busy))
            }
            // The section's open state is local and not saved. Each tap flips it.
            Expandable("Decline with a reason", declineOpen, { declineOpen = !declineOpen }) {
                Field("Reason", reason, { reason = it }, placeholder = "The customer sees this on their booking link", lines = 2)
                Spacer(Modifier.height(10.dp))
                WideBtn("Decline request", Tone.Danger, enabled = !declining.value) {
                    // isBlank also rejects reasons made only of spaces. Nothing is sent in that
                    // case, and the reason is trimmed before it is sent.
                    if (reason.isBlank()) problem.value = "Give the customer a reason for declining."
                    else {
                        declining.value = true
                        // declining is separate from busy, so a pending decline disables only the
                        // decline button and a pending hold disables only the hold button.
                        scope.launch(block = declineBlock(store, d, reason.trim(), job, problem, declining))
                    }
                }
            }
        }
    }
}

/**
 * The assistant conversation: each answer from the store replaces the whole local thread.
 */
@Composable
private fun Ask(store: WorkdayStore) {
    val scope = rememberCoroutineScope()
    // The thread lives only in remember, so it is empty again whenever Ask leaves and re-enters
    // composition, for example when the tab changes.
    val thread = remember { mutableStateListOf<AskMessage>() }
    var question by remember { mutableStateOf("") }
    var problem by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    Column {
        if (thread.isEmpty()) Text("Ask about your own business: customers, jobs, bookings.", color = Tokens.muted, style = MaterialTheme.typography.bodySmall)
        thread.forEach { m ->
            val mine = m.authorKind == "user"
            // The outer vertical padding comes before the background, so it spaces the bubbles
            // apart. The 12dp after the border pads the text inside. The user's own messages get
            // the soft accent fill.
            Column(Modifier.fillMaxWidth().padding(vertical = 4.dp).background(if (mine) Tokens.accentSoft else Tokens.paper, RoundedCornerShape(4.dp)).border(1.dp, Tokens.line, RoundedCornerShape(4.dp)).padding(12.dp)) {
                m.text?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                // Each output block shows its title and text, then its records. The single record
                // is appended after the list, and each record line falls back to its kind when it
                // has no label.
                m.output?.blocks?.forEach { b ->
                    listOfNotNull(b.title, b.text).forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
                    (b.records + listOfNotNull(b.record)).forEach { r -> Text(listOfNotNull(r.label ?: r.kind, r.detail).joinToString(" · "), color = Tokens.muted, style = MaterialTheme.typography.bodySmall) }
                }
            }
        }
        problem?.let { Notice(it, NoticeTone.Bad) }
        Field("Your question", question, { question = it }, placeholder = "e.g. Who is booked in next week?", lines = 2)
        Spacer(Modifier.height(10.dp))
        // The button is enabled only when no question is in flight and the question is not blank.
        WideBtn(if (busy) "Asking…" else "Ask", enabled = !busy && question.isNotBlank(), icon = Icons.send) {
            // Clearing problem at the start removes a stale error as soon as the user retries.
            busy = true; problem = null
            scope.launch {
                // The answer is the whole conversation so far, in order.
                try { val answer = store.ask(question.trim()); thread.clear(); thread.addAll(answer); question = "" }
                catch (e: Exception) { problem = messageOf(e, "The assistant didn’t answer. Try again.") }
                // Reached after both success and failure. The question is cleared only on success,
                // so a failed question stays in the field for another try.
                busy = false
            }
        }
        // This starts a new conversation in the store and clears the local thread and error, but
        // leaves the typed question in place.
        TextLink("New chat", Modifier.padding(top = 10.dp)) { store.newAsk(); thread.clear(); problem = null }
    }
}
