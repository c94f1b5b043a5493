package uk.co.selvenex.app.ui.office

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.selvenex.app.data.WorkdayStore
import uk.co.selvenex.app.ui.components.Empty
import uk.co.selvenex.app.ui.components.Heading
import uk.co.selvenex.app.ui.components.Icons
import uk.co.selvenex.app.ui.components.Notice
import uk.co.selvenex.app.ui.components.NoticeTone
import uk.co.selvenex.app.ui.components.SectionLabel
import uk.co.selvenex.app.ui.components.TextLink
import uk.co.selvenex.app.ui.theme.Tokens

// The office screen: its header, its tab row, and the body of whichever tab is open.
@Composable
fun OfficeScreen(store: WorkdayStore, onWeb: () -> Unit) {
    val d = store.day
    var tab by rememberSaveable { mutableStateOf("needs") }
    // Holds at most one decision id, so only one tile is expanded at a time. Tapping the open tile
    // collapses it, and tapping another switches to that one.
    var open by rememberSaveable { mutableStateOf<String?>(null) }
    // Not saveable, unlike tab and open, so an open change sheet closes when the activity is
    // recreated, while the chosen tab and expanded tile come back.
    var change by remember { mutableStateOf<String?>(null) }
    val needs = d.decisions.filter { it.status == "needs" }
    Column {
        Heading(d.businessName, "Office") {
            TextLink("Web office", icon = Icons.external, onClick = onWeb)
        }
        if (!store.online) Notice("Connect to send messages or approve changes. Saved work is still visible.", NoticeTone.Warn)
        Row(Modifier.fillMaxWidth().padding(bottom = 14.dp), horizontalArrangement = Arrangement.spacedBy(22.dp), verticalAlignment = Alignment.Top) {
            // The count is added only when something is pending, e.g. 3 pending gives "Needs you ·
            // 3", and none gives "Needs you".
            listOf("needs" to "Needs you" + if (needs.isEmpty()) "" else " · ${needs.size}", "chat" to "Chat", "activity" to "Activity").forEach { (k, t) ->
                Text(t, style = MaterialTheme.typography.labelLarge, color = if (tab == k) Tokens.accent else Tokens.muted, modifier = Modifier.clickable { tab = k }.padding(vertical = 8.dp))
            }
        }
        // Any key other than "chat" or "activity" shows the needs body, including the initial
        // "needs".
        when (tab) {
            "chat" -> Chat(store)
            "activity" -> {
                if (d.receipts.isEmpty()) Text("Nothing handled yet today.", color = Tokens.muted)
                // At most 12 receipts are shown. When the list is empty, only the message above
                // renders.
                d.receipts.take(12).forEach { r ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.Top) {
                        Icon(Icons.check, null, Modifier.size(18.dp), Tokens.positive)
                        Column(Modifier.weight(1f).padding(start = 10.dp)) { Text(r.title, style = MaterialTheme.typography.titleSmall); Text(r.detail, style = MaterialTheme.typography.bodySmall, color = Tokens.muted) }
                        Text(r.at, style = MaterialTheme.typography.labelSmall, color = Tokens.muted)
                    }
                }
            }
            else -> {
                Row(Modifier.fillMaxWidth().background(Tokens.accentSoft, RoundedCornerShape(4.dp)).clickable { tab = "chat" }.padding(15.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.office, null, Modifier.size(20.dp), Tokens.accent); Column(Modifier.weight(1f).padding(start = 12.dp)) { Text("Talk to your office", style = MaterialTheme.typography.titleSmall); Text("Ask a question or start something new", style = MaterialTheme.typography.bodySmall, color = Tokens.muted) }; Icon(Icons.arrow, null, Modifier.size(18.dp), Tokens.accent)
                }
                // The label uses the singular only for exactly one, e.g. "1 decision", "0
                // decisions".
                SectionLabel("${needs.size} ${if (needs.size == 1) "decision" else "decisions"}", "Expand to review")
                if (needs.isEmpty()) Empty("All clear.", "Nothing needs your judgement. I’ll bring you the exceptions.")
                needs.forEach { x -> Tile(store, x, open == x.id, { open = if (open == x.id) null else x.id }, { change = x.id }) }
                if (store.live) Text("Proposals from your office appear here as the assistant service comes online. Billing hand-backs from your engineers already do.", color = Tokens.muted, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 10.dp))
            }
        }
    }
    // Placed after the Column rather than inside a tab body, so the sheet can open from any tab.
    // Dismissing it clears change.
    change?.let { id -> ChangeSheet(store, id) { change = null } }
}
