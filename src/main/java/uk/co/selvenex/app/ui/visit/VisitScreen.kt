package uk.co.selvenex.app.ui.visit

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import uk.co.selvenex.app.data.WorkdayStore
import uk.co.selvenex.app.model.Stage
import uk.co.selvenex.app.model.Visit
import uk.co.selvenex.app.model.label
import uk.co.selvenex.app.ui.components.Card
import uk.co.selvenex.app.ui.components.Empty
import uk.co.selvenex.app.ui.components.Heading
import uk.co.selvenex.app.ui.components.Icons
import uk.co.selvenex.app.ui.components.Notice
import uk.co.selvenex.app.ui.components.NoticeTone
import uk.co.selvenex.app.ui.components.Pill
import uk.co.selvenex.app.ui.components.TextLink
import uk.co.selvenex.app.ui.components.Tone
import uk.co.selvenex.app.ui.components.WideBtn
import uk.co.selvenex.app.ui.theme.Tokens

/**
 * A visit before its work deck: the brief, access, appliance, previous work and phone. Starting
 * makes the visit Active, and AppRoot then shows the deck in its place.
 */
@Composable
fun VisitScreen(store: WorkdayStore, id: String, onBack: () -> Unit, onOngoing: () -> Unit, onManuals: () -> Unit, onStage: (String?) -> Unit) {
    val context = LocalContext.current
    val v = store.visit(id) ?: return Column { BackRow("My jobs", onBack); Empty("Visit not found.", "It may have moved to another day or engineer.") }
    val w = store.work(id)
    Column {
        BackRow("My jobs", onBack)
        Heading("${v.date} · ${v.window}", v.customer) { Pill(v.status.label, statusTone(v.status)) }
        Text(v.title, style = MaterialTheme.typography.titleSmall)
        Text(v.address, Modifier.padding(bottom = 12.dp), color = Tokens.muted, style = MaterialTheme.typography.bodySmall)
        Card {
            // Blank fields are left out, so a visit with no previous work shows no such line.
            listOf("Brief" to v.brief, "Access" to v.access, "Appliance" to v.appliance, "Previous work" to (v.previous ?: ""), "Price" to v.feeLabel)
                .filter { it.second.isNotBlank() }
                .forEach { (k, t) ->
                    Text(k, Modifier.padding(top = 8.dp), color = Tokens.muted, style = MaterialTheme.typography.labelMedium)
                    Text(t, style = MaterialTheme.typography.bodyMedium)
                }
        }
        // The dialler opens with the number filled in; nothing is called without the engineer.
        v.phone?.let { phone -> TextLink("Call $phone", Modifier.padding(top = 10.dp), icon = Icons.phone) { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))) } }
        Spacer(Modifier.height(14.dp))
        if (v.status == Visit.Status.Travelling) {
            val shared = store.day.journey == id
            if (shared) Notice("${v.customer.substringBefore(' ')} can follow your journey.", NoticeTone.Good)
            WideBtn(if (shared) "Stop sharing journey" else "Share my journey", Tone.Secondary, icon = Icons.pin) { store.shareJourney(id, !shared) }
            Spacer(Modifier.height(10.dp))
        }
        if (v.done) {
            // A saved outcome has moved on to payment; otherwise the outcome is still to save.
            WideBtn(if (w.saved) "Open payment" else "Open outcome", icon = Icons.arrow) { onStage(if (w.saved) Stage.Pay.name else Stage.Finish.name) }
            if (v.status != Visit.Status.Completed) { Spacer(Modifier.height(10.dp)); WideBtn("Book a return visit", Tone.Secondary) { onOngoing() } }
            // A completed job the owner left open is closed later from the ongoing job screen.
            else if (store.owner && v.kind != Visit.Kind.Install && !w.closeJob) { Spacer(Modifier.height(10.dp)); WideBtn("Open ongoing job", Tone.Secondary) { onOngoing() } }
        } else {
            WideBtn("Start job", icon = Icons.arrow) { store.start(id) }
            Spacer(Modifier.height(10.dp))
            // Opens the deck at its saved stage without starting the visit.
            WideBtn("Open work deck", Tone.Quiet) { onStage(null) }
        }
        TextLink("Manuals", Modifier.padding(top = 12.dp), icon = Icons.book, onClick = onManuals)
    }
}

internal fun statusTone(s: Visit.Status): NoticeTone = when (s) {
    Visit.Status.Completed -> NoticeTone.Good
    Visit.Status.Return, Visit.Status.NoAccess -> NoticeTone.Warn
    else -> NoticeTone.Info
}
