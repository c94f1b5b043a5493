package uk.co.selvenex.app.ui.office

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.selvenex.app.data.OfficeBrain
import uk.co.selvenex.app.data.WorkdayStore
import uk.co.selvenex.app.model.Decision
import uk.co.selvenex.app.ui.components.Btn
import uk.co.selvenex.app.ui.components.Expandable
import uk.co.selvenex.app.ui.components.Notice
import uk.co.selvenex.app.ui.components.NoticeTone
import uk.co.selvenex.app.ui.components.TextLink
import uk.co.selvenex.app.ui.components.Tone
import uk.co.selvenex.app.ui.theme.Tokens

// Draws one decision card with its header, its quick action, its expandable context
// and its approve, change and dismiss actions.
@Composable
private fun Tile(store: WorkdayStore, x: Decision, open: Boolean, onToggle: () -> Unit, onChange: () -> Unit) {
    // The labels, texts and quick flag all come from this view, which depends on the current day
    // as well as the decision.
    val v = OfficeBrain.describe(store.day, x)
    Column(Modifier.fillMaxWidth().padding(bottom = 12.dp)
        .background(Tokens.paper, RoundedCornerShape(4.dp))
        .border(if (open) 2.dp else 1.dp, if (open) Tokens.accent else Tokens.line, RoundedCornerShape(4.dp))
    ) {
        // The whole header toggles the tile, and the +/− sign mirrors the open state.
        Row(Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(start = 16.dp, top = 15.dp, end = 16.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    v.label.uppercase(),
                    color = Tokens.muted,
                    style = MaterialTheme.typography.labelSmall
                )
                Text(
                    v.title,
                    modifier = Modifier.padding(vertical = 3.dp),
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    v.impact,
                    color = Tokens.muted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Text(
                if (open) "−" else "+",
                color = Tokens.accent,
                style = MaterialTheme.typography.titleLarge
            )
        }
        // The collapsed tile shows only the consequence and a single action; the reason, context
        // and full actions need the tile opened.
        if (!open) {
            Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 6.dp, end = 16.dp, bottom = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    v.consequence,
                    color = Tokens.muted,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.weight(1f).padding(end = 10.dp)
                )
                // Only a quick decision approves straight from the collapsed tile; otherwise the
                // same label just opens the tile. Both are disabled while offline.
                if (v.quick) Btn(
                    v.quickLabel,
                    Modifier.widthIn(min = 120.dp),
                    onClick = { store.approve(x.id, x.version) },
                    enabled = store.online
                ) else Btn(v.quickLabel, Modifier, Tone.Secondary, onClick = onToggle, enabled = store.online)
            }
        } else {
            Column(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp)) {
                Text(
                    v.reason,
                    style = MaterialTheme.typography.bodyMedium
                )
                // Remembered inside the expanded branch, so this flag leaves composition when the
                // tile collapses and the context section always starts closed on reopen.
                var ctx by remember { mutableStateOf(false) }
                Expandable("Request & previous context", ctx, onToggle = { ctx = !ctx }) {
                    Text(
                        v.inbound,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Text(
                        v.context,
                        color = Tokens.muted,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                }
                Column(Modifier.fillMaxWidth().background(Tokens.accentSoft, RoundedCornerShape(2.dp)).border(1.dp, Tokens.line, RoundedCornerShape(2.dp)).padding(13.dp)) {
                    // A non-null reply is an edited draft and replaces the suggested one. The
                    // version shown here is the same one passed to approve.
                    Text(
                        if (x.reply != null) "UPDATED DRAFT · V${x.version}" else "SUGGESTED REPLY",
                        color = Tokens.accent,
                        style = MaterialTheme.typography.labelSmall
                    )
                    Text(
                        x.reply ?: v.reply,
                        modifier = Modifier.padding(top = 4.dp),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                // Shown only for invoice changes, so the reply is not read as issuing a revised
                // invoice.
                if (x.type == "invoice-change") {
                    Notice("The original invoice stays unchanged. Asking the customer does not issue a revised invoice or charge anyone.", NoticeTone.Warn)
                }
                Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    Btn("Change", Modifier.weight(1f), Tone.Secondary, onClick = onChange, enabled = store.online)
                    // Approval sends the decision's current version along with its id.
                    Btn(v.approve, Modifier.weight(1f), onClick = { store.approve(x.id, x.version) }, enabled = store.online)
                }
                // Rejecting stays enabled while offline, unlike Change and approve. An overrun
                // only changes the label, not the action.
                TextLink(
                    if (x.type == "overrun") "Keep the current time" else "Dismiss",
                    onClick = { store.reject(x.id) }
                )
            }
        }
    }
}
