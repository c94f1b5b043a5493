package uk.co.selvenex.app.ui.visit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import uk.co.selvenex.app.data.WorkdayStore
import uk.co.selvenex.app.model.Visit
import uk.co.selvenex.app.model.label
import uk.co.selvenex.app.ui.components.Chip
import uk.co.selvenex.app.ui.components.Empty
import uk.co.selvenex.app.ui.components.Field
import uk.co.selvenex.app.ui.components.Heading
import uk.co.selvenex.app.ui.components.Icons
import uk.co.selvenex.app.ui.components.ListRow
import uk.co.selvenex.app.ui.components.Notice
import uk.co.selvenex.app.ui.components.NoticeTone
import uk.co.selvenex.app.ui.components.SectionLabel
import uk.co.selvenex.app.ui.components.Tone
import uk.co.selvenex.app.ui.components.WideBtn
import uk.co.selvenex.app.ui.theme.Tokens

/**
 * The overall job behind a visit: its visits (including booked returns, whose jobId is the visit
 * they return to), their service records, booking a return and closing the job.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun OngoingScreen(store: WorkdayStore, id: String, onBack: () -> Unit, onVisit: (String) -> Unit, onDocument: (String) -> Unit) {
    val v = store.visit(id) ?: return Column { BackRow("Back", onBack); Empty("Job not found.", "It may have been closed or moved.") }
    val w = store.work(id)
    val d = store.day
    val visits = d.visits.filter { it.jobId == v.jobId || it.jobId == id || it.id == v.jobId }.sortedWith(compareBy({ it.date }, { it.time }))
    val records = d.records.filter { r -> visits.any { it.id == r.visitId } }
    var date by rememberSaveable { mutableStateOf(LocalDate.parse(store.today).plusDays(1).toString()) }
    var time by rememberSaveable { mutableStateOf("09:00") }
    var engineer by rememberSaveable { mutableStateOf(w.responsible.ifBlank { v.engineer }) }
    var booking by rememberSaveable { mutableStateOf<String?>(null) }
    var closing by rememberSaveable { mutableStateOf<String?>(null) }
    Column {
        BackRow("Back", onBack)
        Heading("Ongoing job", v.customer)
        Text(v.address, color = Tokens.muted, style = MaterialTheme.typography.bodySmall)
        if (w.nextStep.isNotBlank()) Notice("Next step · ${w.responsible.ifBlank { v.engineer }}: ${w.nextStep}", NoticeTone.Warn, Modifier.padding(top = 10.dp))
        SectionLabel("Visits of this job", "${visits.size}")
        visits.forEach { x -> ListRow(Icons.jobs, "${x.date} ${x.time} · ${x.title}", "${x.engineer} · ${x.status.label}") { onVisit(x.id) } }
        if (records.isNotEmpty()) SectionLabel("Service records")
        records.forEach { r -> ListRow(Icons.file, "Service record ${r.id}", "${r.created.take(10)} · ${r.engineer}") { onDocument(r.id) } }

        SectionLabel("Return visit")
        if (w.returnBooked != null) Notice("Return booked · ${w.returnBooked}", NoticeTone.Good)
        else {
            Field("Date", date, { date = it }, placeholder = "yyyy-MM-dd")
            Field("Time", time, { time = it }, placeholder = "HH:mm")
            Text("Engineer", Modifier.padding(top = 14.dp, bottom = 6.dp), style = MaterialTheme.typography.labelLarge)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                d.engineers.forEach { e -> Chip(e, engineer == e, onClick = { engineer = e }) }
            }
            booking?.let { Notice(it, NoticeTone.Bad, Modifier.padding(top = 10.dp)) }
            Spacer(Modifier.height(12.dp))
            WideBtn("Book return visit", icon = Icons.clock) {
                // The store reads the time as "HH:mm", so anything else is stopped here.
                booking = if (runCatching { LocalDate.parse(date.trim()) }.isFailure || !Regex("\\d{2}:\\d{2}").matches(time.trim())) "Enter the date as yyyy-MM-dd and the time as HH:mm."
                else store.bookReturn(id, date.trim(), time.trim(), engineer)
            }
        }

        SectionLabel("Overall job")
        Text("Closing the job ends it for the office. Only the owner can.", color = Tokens.muted, style = MaterialTheme.typography.bodySmall)
        closing?.let { Notice(it, if (it == JOB_CLOSED) NoticeTone.Good else NoticeTone.Warn, Modifier.padding(top = 10.dp)) }
        Spacer(Modifier.height(12.dp))
        // The job is closed through its latest visit, so it closes once that visit's work is done; an install keeps it open.
        WideBtn("Close the overall job", Tone.Secondary, icon = Icons.check) { closing = store.closeJob((visits.firstOrNull { it.kind == Visit.Kind.Install } ?: visits.last()).id) ?: JOB_CLOSED }
    }
}

private const val JOB_CLOSED = "Overall job closed."
