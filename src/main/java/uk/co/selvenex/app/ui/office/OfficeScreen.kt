/*
 * Renders the office area from a WorkdayStore: a header with a link out, an offline warning, a
 * three-tab row and the body of the selected tab. The "needs" tab lists the day's decisions whose
 * status is "needs" as expandable tiles, and OfficeBrain.describe supplies their wording.
 * Approving, dismissing and saving replies all go back to the store, which the screen reads again
 * when it recomposes. A tile's Change button stores a decision id; that id opens ChangeSheet,
 * which either revises the draft with OfficeBrain.revise or takes the user's own text, then writes
 * it with store.setReply and closes. The chat tab shows recent messages and sends new ones through
 * store.officeSend.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import uk.co.selvenex.app.data.OfficeBrain
import uk.co.selvenex.app.data.WorkdayStore
import uk.co.selvenex.app.model.Decision
import uk.co.selvenex.app.ui.components.BeaverSays
import uk.co.selvenex.app.ui.components.Btn
import uk.co.selvenex.app.ui.components.Chip
import uk.co.selvenex.app.ui.components.Empty
import uk.co.selvenex.app.ui.components.Expandable
import uk.co.selvenex.app.ui.components.Field
import uk.co.selvenex.app.ui.components.Heading
import uk.co.selvenex.app.ui.components.Icons
import uk.co.selvenex.app.ui.components.Notice
import uk.co.selvenex.app.ui.components.NoticeTone
import uk.co.selvenex.app.ui.components.SectionLabel
import uk.co.selvenex.app.ui.components.TextLink
import uk.co.selvenex.app.ui.components.Tone
import uk.co.selvenex.app.ui.components.WideBtn
import uk.co.selvenex.app.ui.theme.Tokens
import uk.co.selvenex.app.ui.visit.Sheet

// The office screen: its header, its tab row, and the body of whichever tab is open.
@Composable
fun OfficeScreen(store: WorkdayStore, onWeb: () -> Unit) {
    val d = store.day
    // The tab key is one of "needs", "chat" or "activity" and starts as "needs". rememberSaveable
    // keeps it across recreation, and any key the when below does not match falls through to the
    // needs body.
    var tab by rememberSaveable { mutableStateOf("needs") }
    // Holds the id of the single expanded tile, or null when all tiles are collapsed. Because it
    // holds one id, opening one tile closes any other.
    var open by rememberSaveable { mutableStateOf<String?>(null) }
    // The id of the decision whose change sheet is showing. Plain remember means the sheet is not
    // restored after recreation.
    var change by remember { mutableStateOf<String?>(null) }
    // Recomputed on every recomposition, so the tab count and the tile list follow the store's
    // current day.
    val needs = d.decisions.filter { it.status == "needs" }
    Column {
        Heading(d.businessName, "Office") {
            TextLink("Web office", icon = Icons.external, onClick = onWeb)
        }
        if (!store.online) Notice("Connect to send messages or approve changes. Saved work is still visible.", NoticeTone.Warn)
        Row(Modifier.fillMaxWidth().padding(bottom = 14.dp), horizontalArrangement = Arrangement.spacedBy(22.dp), verticalAlignment = Alignment.Top) {
            // Each pair is a tab key and its label. Only the needs label carries a count: three
            // pending decisions give "Needs you · 3", and none gives just "Needs you".
            listOf("needs" to "Needs you" + if (needs.isEmpty()) "" else " · ${needs.size}", "chat" to "Chat", "activity" to "Activity").forEach { (k, t) ->
                Text(t, style = MaterialTheme.typography.labelLarge, color = if (tab == k) Tokens.accent else Tokens.muted, modifier = Modifier.clickable { tab = k }.padding(vertical = 8.dp))
            }
        }
        // Only "chat" and "activity" have their own branches; "needs" is handled by else.
        when (tab) {
            "chat" -> Chat(store)
            "activity" -> {
                if (d.receipts.isEmpty()) Text("Nothing handled yet today.", color = Tokens.muted)
                // At most the first twelve receipts are shown, in the order the store holds them.
                d.receipts.take(12).forEach { r ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.Top) {
                        Icon(Icons.check, null, Modifier.size(18.dp), Tokens.positive)
                        Column(Modifier.weight(1f).padding(start = 10.dp)) { Text(r.title, style = MaterialTheme.typography.titleSmall); Text(r.detail, style = MaterialTheme.typography.bodySmall, color = Tokens.muted) }
                        Text(r.at, style = MaterialTheme.typography.labelSmall, color = Tokens.muted)
                    }
                }
            }
            else -> {
                // The whole banner is a shortcut that switches to the chat tab.
                Row(Modifier.fillMaxWidth().background(Tokens.accentSoft, RoundedCornerShape(4.dp)).clickable { tab = "chat" }.padding(15.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.office, null, Modifier.size(20.dp), Tokens.accent); Column(Modifier.weight(1f).padding(start = 12.dp)) { Text("Talk to your office", style = MaterialTheme.typography.titleSmall); Text("Ask a question or start something new", style = MaterialTheme.typography.bodySmall, color = Tokens.muted) }; Icon(Icons.arrow, null, Modifier.size(18.dp), Tokens.accent)
                }
                // Picks the singular for exactly one decision, so 1 gives "1 decision" and 0 or 2
                // give "decisions".
                SectionLabel("${needs.size} ${if (needs.size == 1) "decision" else "decisions"}", "Expand to review")
                if (needs.isEmpty()) Empty("All clear.", "Nothing needs your judgement. I’ll bring you the exceptions.")
                // The toggle closes the tile if it is already open and otherwise opens it. Change
                // only records the id; the sheet itself is drawn at the end of OfficeScreen.
                needs.forEach { x -> Tile(store, x, open == x.id, { open = if (open == x.id) null else x.id }, { change = x.id }) }
                // Shown only when store.live is true, below the tiles or the empty state.
                if (store.live) Text("Proposals from your office appear here as the assistant service comes online. Billing hand-backs from your engineers already do.", color = Tokens.muted, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 10.dp))
            }
        }
    }
    // Drawn after the Column and only while an id is set. Closing the sheet clears the id, which
    // removes it.
    change?.let { id -> ChangeSheet(store, id) { change = null } }
}

// Draws one decision card with its header, its quick action, its expandable context
// and its approve, change and dismiss actions.
@Composable
private fun Tile(store: WorkdayStore, x: Decision, open: Boolean, onToggle: () -> Unit, onChange: () -> Unit) {
    // describe supplies every text on the card, and whether the collapsed card offers a one-tap
    // approval.
    val v = OfficeBrain.describe(store.day, x)
    Column(Modifier.fillMaxWidth().padding(bottom = 12.dp)
        .background(Tokens.paper, RoundedCornerShape(4.dp))
        .border(if (open) 2.dp else 1.dp, if (open) Tokens.accent else Tokens.line, RoundedCornerShape(4.dp))
    ) {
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
        // A collapsed card shows only the consequence line and one action button.
        if (!open) {
            Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 6.dp, end = 16.dp, bottom = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    v.consequence,
                    color = Tokens.muted,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.weight(1f).padding(end = 10.dp)
                )
                // When v.quick is true the button approves straight away with the decision's
                // current version. Otherwise the same label only expands the card, so the user
                // sees the full context before approving.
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
                // Created inside the expanded branch, so collapsing the card discards it and the
                // context section starts closed the next time the card opens.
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
                    // A stored reply means the draft has been edited, so the label shows its
                    // version: version 2 reads "UPDATED DRAFT · V2".
                    Text(
                        if (x.reply != null) "UPDATED DRAFT · V${x.version}" else "SUGGESTED REPLY",
                        color = Tokens.accent,
                        style = MaterialTheme.typography.labelSmall
                    )
                    // A stored reply takes precedence over the reply that describe suggests.
                    Text(
                        x.reply ?: v.reply,
                        modifier = Modifier.padding(top = 4.dp),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                // Only invoice-change decisions get this warning about the original invoice.
                if (x.type == "invoice-change") {
                    Notice("The original invoice stays unchanged. Asking the customer does not issue a revised invoice or charge anyone.", NoticeTone.Warn)
                }
                Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    Btn("Change", Modifier.weight(1f), Tone.Secondary, onClick = onChange, enabled = store.online)
                    // Sends the id together with the version the card was drawn from, the same
                    // call as the quick approval.
                    Btn(v.approve, Modifier.weight(1f), onClick = { store.approve(x.id, x.version) }, enabled = store.online)
                }
                // For overrun decisions the reject link reads as keeping the current time. Every
                // type calls store.reject with the id alone.
                TextLink(
                    if (x.type == "overrun") "Keep the current time" else "Dismiss",
                    onClick = { store.reject(x.id) }
                )
            }
        }
    }
}

/*
 * The change-draft sheet lets the user ask for a revised draft or write their
 * own text for a decision.
 */
@Composable
private fun ChangeSheet(store: WorkdayStore, id: String, onClose: () -> Unit) {
    // first throws NoSuchElementException if no decision with this id is left in the day while the
    // sheet is showing.
    val decision = store.day.decisions.first { it.id == id }
    // false means "Ask Office" mode, which is the default; true shows the free-text editor.
    var manual by remember { mutableStateOf(false) }
    var text by remember { mutableStateOf("") }
    // Seeded once with the current draft, using the same fallback as the tile. Later changes to
    // the draft do not reset what is being edited.
    var edit by remember { mutableStateOf(decision.reply ?: OfficeBrain.describe(store.day, decision).reply) }
    Sheet(onClose) {
        Text("Change the draft", style = MaterialTheme.typography.titleLarge)
        // Shows the current draft for reference above either mode.
        Text(
            decision.reply ?: OfficeBrain.describe(store.day, decision).reply,
            modifier = Modifier.padding(vertical = 8.dp),
            color = Tokens.muted,
            style = MaterialTheme.typography.bodySmall
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Chip("Ask Office", !manual, onClick = { manual = false })
            Chip("Edit text myself", manual, onClick = { manual = true })
        }
        if (!manual) {
            Field("How should it change?", text, { text = it }, placeholder = "e.g. Make it shorter, keep the fee clear", lines = 2)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(top = 8.dp)) {
                // Each preset replaces whatever the request field holds with its own wording.
                for (p in listOf("Make it shorter", "Warmer tone", "Keep the fee clear")) {
                    Chip(p, false) { text = p }
                }
            }
            Spacer(Modifier.height(12.dp))
            // revise returns null when it cannot act on the request. The draft then stays as it
            // was, the sheet stays open and the store is told why.
            WideBtn("Update draft", onClick = {
                val next = OfficeBrain.revise(store.day, decision, text)
                if (next == null) store.say("I can make it shorter, warmer or clearer about the fee. The draft hasn’t changed.")
                else {
                    // The reply is stored before the sheet closes, and the confirmation message is
                    // sent after it.
                    store.setReply(id, next)
                    onClose()
                    store.say("Draft updated. Review it before sending.")
                }
            })
        } else {
            Field("Your message", edit, { edit = it }, lines = 4)
            Spacer(Modifier.height(12.dp))
            WideBtn("Save draft", onClick = {
                if (edit.isNotBlank()) {
                    store.setReply(id, edit.trim())
                    onClose()
                }
            })
        }
        Text(
            "Updating the draft does not send it. You approve the final message.",
            modifier = Modifier.padding(top = 10.dp),
            color = Tokens.muted,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

// Chat panel: the last messages, the input field, the send button and the quick-message links.
@Composable
private fun Chat(store: WorkdayStore) {
    // The unsent chat text, kept only while this panel stays in composition.
    var draft by remember { mutableStateOf("") }
    Column {
        if (store.day.messages.isEmpty()) {
            BeaverSays("What needs doing? Ask about today, or tell me you’re running late.")
        }
        // Only the last ten messages are drawn. The user's own messages sit on the right as dark
        // bubbles, and the office's sit on the left on paper.
        store.day.messages.takeLast(10).forEach { m ->
            Row(
                Modifier.fillMaxWidth().padding(vertical = 4.dp),
                horizontalArrangement = if (m.fromMe) Arrangement.End else Arrangement.Start,
            ) {
                Text(
                    m.text,
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (m.fromMe) Color.White else Tokens.ink,
                    modifier = Modifier
                        .widthIn(max = 290.dp)
                        .background(if (m.fromMe) Tokens.ink else Tokens.paper, RoundedCornerShape(4.dp))
                        .border(1.dp, if (m.fromMe) Tokens.ink else Tokens.line, RoundedCornerShape(4.dp))
                        .padding(12.dp),
                )
            }
        }
        Field("Talk to your office", draft, { draft = it }, placeholder = "Ask, explain or tell me what to do…", lines = 2)
        Spacer(Modifier.height(10.dp))
        // Enabled only when online and the draft has non-whitespace text. The draft is cleared
        // right after it is handed to officeSend.
        WideBtn(
            "Send",
            enabled = store.online && draft.isNotBlank(),
            icon = Icons.arrow,
            onClick = {
                store.officeSend(draft)
                draft = ""
            },
        )
        // Each link sends a fixed message straight through officeSend and does not touch the
        // draft.
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            TextLink("What’s on today?") { store.officeSend("What is on today?") }
            TextLink("I’m running late") { store.officeSend("I am running an hour late at Morgan’s") }
        }
    }
}
