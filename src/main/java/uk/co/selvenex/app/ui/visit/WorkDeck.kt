package uk.co.selvenex.app.ui.visit

import android.content.ActivityNotFoundException
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import kotlinx.coroutines.launch
import uk.co.selvenex.app.data.OfficeBrain
import uk.co.selvenex.app.data.WorkdayStore
import uk.co.selvenex.app.model.Asset
import uk.co.selvenex.app.model.Stage
import uk.co.selvenex.app.model.Visit
import uk.co.selvenex.app.model.Work
import uk.co.selvenex.app.model.label
import uk.co.selvenex.app.ui.components.Btn
import uk.co.selvenex.app.ui.components.Card
import uk.co.selvenex.app.ui.components.CheckLine
import uk.co.selvenex.app.ui.components.Chip
import uk.co.selvenex.app.ui.components.Field
import uk.co.selvenex.app.ui.components.Heading
import uk.co.selvenex.app.ui.components.Icons
import uk.co.selvenex.app.ui.components.Notice
import uk.co.selvenex.app.ui.components.NoticeTone
import uk.co.selvenex.app.ui.components.OptionRow
import uk.co.selvenex.app.ui.components.SectionLabel
import uk.co.selvenex.app.ui.components.Segments
import uk.co.selvenex.app.ui.components.TextLink
import uk.co.selvenex.app.ui.components.Tone
import uk.co.selvenex.app.ui.components.WideBtn
import uk.co.selvenex.app.ui.theme.Tokens

/**
 * The work deck of a started visit, one stage at a time (Work, Record, Finish, Pay). The stage
 * lives in [Work.stage], so leaving and reopening the deck comes back to the same stage.
 */
@Composable
fun WorkDeck(store: WorkdayStore, id: String, onClose: () -> Unit, onStart: () -> Unit, onReview: () -> Unit, onDocument: (String) -> Unit, onManuals: () -> Unit, onLate: () -> Unit) {
    val v = store.visit(id) ?: return
    val w = store.work(id)
    // An unknown stage name opens on Work.
    val stage = Stage.entries.firstOrNull { it.name == w.stage } ?: Stage.Work
    Column {
        Heading("${v.window} · ${v.status.label}", v.customer) { TextLink("Close", icon = Icons.close, onClick = onClose) }
        Text(v.title, Modifier.padding(bottom = 12.dp), color = Tokens.muted, style = MaterialTheme.typography.bodySmall)
        Segments(Stage.entries.map { it.name }, stage.ordinal) { store.stage(id, Stage.entries[it].name) }
        Spacer(Modifier.height(14.dp))
        if (!store.online) Notice("No signal · your work saves on this phone and syncs later.", NoticeTone.Warn)
        // A saved outcome that leaves work outstanding hands over to the ongoing-job screen.
        if (w.saved && w.outcome != Visit.Status.Completed) {
            Notice("${w.outcome.label} saved. " + (w.returnBooked?.let { "Return booked · $it." } ?: "Book the return when the customer and parts are ready."), NoticeTone.Warn)
            if (w.returnBooked == null) { Btn("Book the return visit", tone = Tone.Secondary, onClick = onStart); Spacer(Modifier.height(12.dp)) }
        }
        when (stage) {
            Stage.Work -> WorkStage(store, v, w)
            Stage.Record -> RecordStage(store, v, w, onReview, onDocument)
            Stage.Finish -> FinishStage(store, v, w)
            Stage.Pay -> PayStage(store, v, w, onClose)
        }
        Row(Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            TextLink("Running late", icon = Icons.clock, onClick = onLate)
            TextLink("Manuals", icon = Icons.book, onClick = onManuals)
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun WorkStage(store: WorkdayStore, v: Visit, w: Work) {
    val context = LocalContext.current
    var category by rememberSaveable { mutableStateOf("Before") }
    // The file the camera is writing into, kept until its result arrives.
    var pending by rememberSaveable { mutableStateOf<String?>(null) }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val path = pending
        pending = null
        if (path != null) { if (ok) store.addPhoto(v.id, path, category) else File(path).delete() }
    }
    // When live, the office's report template names the categories it still needs.
    val missing = store.missingEvidence(v.id, w.outcome)
    Field("Attendance note", w.note, { t -> store.edit(v.id) { it.copy(note = t) } }, placeholder = "What you found and what you did", lines = 4)
    SectionLabel("Photos", "${w.photos.size} taken")
    if (missing.isNotEmpty()) Notice("Your office’s report template needs: ${missing.joinToString(", ")}.", NoticeTone.Warn)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        (listOf("Before", "After", "Meter") + missing).distinct().forEach { c -> Chip(c, category == c, onClick = { category = c }) }
    }
    Spacer(Modifier.height(10.dp))
    WideBtn("Take photo", Tone.Secondary, icon = Icons.photo) {
        val file = File(File(context.filesDir, "photos").apply { mkdirs() }, "${v.id}-${System.currentTimeMillis()}.jpg")
        pending = file.path
        try { camera.launch(FileProvider.getUriForFile(context, "${context.packageName}.files", file)) }
        catch (e: ActivityNotFoundException) { pending = null; store.say("No camera app on this phone.") }
    }
    w.photos.forEachIndexed { i, p ->
        Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.photo, null, Modifier.size(18.dp), Tokens.muted)
            Column(Modifier.weight(1f).padding(start = 10.dp)) {
                Text("${i + 1}. ${p.category}", style = MaterialTheme.typography.titleSmall)
                Text(File(p.path).name + if (p.uploaded) " · uploaded" else "", color = Tokens.muted, style = MaterialTheme.typography.bodySmall)
            }
            TextLink("Remove photo ${i + 1}", color = Tokens.danger) { store.removePhoto(v.id, p.path) }
        }
    }
}

@Composable
private fun RecordStage(store: WorkdayStore, v: Visit, w: Work, onReview: () -> Unit, onDocument: (String) -> Unit) {
    fun put(i: Int, change: (Asset) -> Asset) = store.edit(v.id) { it.copy(assets = it.assets.mapIndexed { j, a -> if (j == i) change(a) else a }) }
    SectionLabel("Appliances and readings", "${w.assets.size} of 5")
    if (w.assets.isEmpty()) Text("No appliances recorded yet.", color = Tokens.muted, style = MaterialTheme.typography.bodySmall)
    w.assets.forEachIndexed { i, a ->
        Card {
            Field("Appliance", a.name, { t -> put(i) { it.copy(name = t) } })
            Field("Model", a.model, { t -> put(i) { it.copy(model = t) } })
            Field("Working pressure", a.pressure, { t -> put(i) { it.copy(pressure = t) } }, numeric = true, unit = "mbar")
            Field("CO", a.co, { t -> put(i) { it.copy(co = t) } }, numeric = true, unit = "ppm")
            Field("CO/CO₂ ratio", a.ratio, { t -> put(i) { it.copy(ratio = t) } }, numeric = true)
        }
        Spacer(Modifier.height(10.dp))
    }
    Btn("Add appliance", tone = Tone.Secondary, icon = Icons.plus, enabled = w.assets.size < 5) { store.addAsset(v.id) }
    Spacer(Modifier.height(14.dp))
    // Changing a reading after acknowledgement reopens the review (WorkdayStore.edit).
    if (w.recordReady) Notice("Record reviewed and acknowledged.", NoticeTone.Good)
    WideBtn("Review service record", if (w.recordReady) Tone.Secondary else Tone.Primary, enabled = w.assets.isNotEmpty(), onClick = onReview)
    w.docId?.let { doc -> TextLink("Open service record $doc", Modifier.padding(top = 10.dp), icon = Icons.file) { onDocument(doc) } }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FinishStage(store: WorkdayStore, v: Visit, w: Work) {
    var message by remember { mutableStateOf<String?>(null) }
    SectionLabel("Outcome")
    listOf(
        Triple(Visit.Status.Completed, "Completed", "The work is finished today"),
        Triple(Visit.Status.Return, "Return needed", "Parts or more time needed"),
        Triple(Visit.Status.NoAccess, "No access", "Couldn’t get in"),
    ).forEach { (s, t, detail) -> OptionRow(t, detail, w.outcome == s) { store.edit(v.id) { it.copy(outcome = s) } } }
    if (w.outcome != Visit.Status.Completed) {
        Field("Next step", w.nextStep, { t -> store.edit(v.id) { it.copy(nextStep = t) } }, placeholder = "What happens next, e.g. order the part", lines = 2)
        Text("Who does it", Modifier.padding(top = 14.dp, bottom = 6.dp), style = MaterialTheme.typography.labelLarge)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            store.day.engineers.forEach { e -> Chip(e, w.responsible.ifBlank { v.engineer } == e, onClick = { store.edit(v.id) { it.copy(responsible = e) } }) }
        }
    } else if (store.owner && v.kind != Visit.Kind.Install) {
        CheckLine("Close the job when the outcome is saved", w.closeJob) { on -> store.edit(v.id) { it.copy(closeJob = on) } }
    }
    val missing = store.missingEvidence(v.id, w.outcome)
    if (missing.isNotEmpty()) Notice("Your office’s report template needs a ${missing.joinToString(" and ")} photo for this outcome. Add it under Work.", NoticeTone.Warn)
    message?.let { Notice(it, NoticeTone.Bad) }
    Spacer(Modifier.height(12.dp))
    // A null answer means saved: the stage moves on to Pay.
    WideBtn("Save outcome", icon = Icons.check) { message = store.saveOutcome(v.id) }
}

@Composable
private fun PayStage(store: WorkdayStore, v: Visit, w: Work, onClose: () -> Unit) {
    if (w.paid) {
        Notice("Paid · ${v.customer.substringBefore(' ')}’s visit is settled.", NoticeTone.Good)
        Spacer(Modifier.height(12.dp)); WideBtn("Done", icon = Icons.check, onClick = onClose)
        return
    }
    if (store.live) return LivePay(store, v, w)
    // In a team, billing a completed visit is handed back to the owner's Office.
    if (!store.owner) {
        Notice("Billing is handed back to the office. Nothing more to take here.")
        Spacer(Modifier.height(12.dp)); WideBtn("Done", icon = Icons.check, onClick = onClose)
        return
    }
    var method by rememberSaveable { mutableStateOf("card") }
    SectionLabel("Payment", v.feeLabel.ifBlank { OfficeBrain.money(v.fee) })
    when (w.invoice) {
        Work.Invoice.None -> WideBtn("Send invoice", icon = Icons.send) { store.sendInvoice(v.id) }
        Work.Invoice.Queued -> Notice("Invoice saved on this phone · it sends when you reconnect.", NoticeTone.Warn)
        Work.Invoice.Sent -> Notice("Invoice sent to the customer’s chat.", NoticeTone.Good)
    }
    if (w.invoice != Work.Invoice.None) {
        Text("Payment method", Modifier.padding(top = 14.dp, bottom = 6.dp), style = MaterialTheme.typography.labelLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { listOf("card" to "Card", "cash" to "Cash").forEach { (k, t) -> Chip(t, method == k, onClick = { method = k }) } }
        Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Btn("Payment declined", Modifier.weight(1f), Tone.Secondary) { store.paymentResult(v.id, false, method) }
            Btn("Payment confirmed", Modifier.weight(1f)) { store.paymentResult(v.id, true, method) }
        }
    }
}

@Composable
private fun LivePay(store: WorkdayStore, v: Visit, w: Work) {
    val scope = rememberCoroutineScope()
    val problem = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val description = remember { mutableStateOf(v.title) }
    val amount = remember { mutableStateOf(if (v.fee > 0) "%.2f".format(Locale.UK, v.fee) else "") }
    val bill = w.bill
    if (bill == null) {
        SectionLabel("Bill the customer", "It appears on their customer page")
        Field("Description", description.value, { description.value = it })
        Field("Amount", amount.value, { amount.value = it }, placeholder = "0.00", numeric = true, unit = "£")
        Spacer(Modifier.height(12.dp))
        WideBtn("Send bill", enabled = !busy.value, icon = Icons.send) { busy.value = true; scope.launch { billVisitFromForm(store, v, description, amount, problem, busy, ::pence) } }
    } else {
        var method by rememberSaveable { mutableStateOf("cash") }
        // Prefilled with what is left to pay; refilled when the balance changes.
        val received = remember(bill.balancePence) { mutableStateOf("%.2f".format(Locale.UK, bill.balancePence / 100.0)) }
        Notice("${bill.number ?: "Invoice"} · ${OfficeBrain.money(bill.totalPence / 100.0)} · ${OfficeBrain.money(bill.balancePence / 100.0)} left to pay")
        SectionLabel("Record a payment")
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { listOf("cash" to "Cash", "bank_transfer" to "Bank transfer").forEach { (k, t) -> Chip(t, method == k, onClick = { method = k }) } }
        Field("Amount received", received.value, { received.value = it }, placeholder = "0.00", numeric = true, unit = "£")
        Spacer(Modifier.height(12.dp))
        WideBtn("Record payment", enabled = !busy.value, icon = Icons.money) { busy.value = true; scope.launch { recordPaymentFromForm(store, v, method, received, problem, busy, ::pence) } }
    }
    problem.value?.let { Notice(it, NoticeTone.Bad, Modifier.padding(top = 10.dp)) }
}

/** Pounds as typed ("12.50", "£12.5") to whole pence (1250); anything unreadable is 0. */
internal fun pence(text: String): Long =
    runCatching { BigDecimal(text.trim().removePrefix("£")).movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact() }.getOrDefault(0L).coerceAtLeast(0L)
