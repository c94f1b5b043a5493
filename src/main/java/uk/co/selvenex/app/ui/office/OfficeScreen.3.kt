package uk.co.selvenex.app.ui.office

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.selvenex.app.data.OfficeBrain
import uk.co.selvenex.app.data.WorkdayStore
import uk.co.selvenex.app.ui.components.Chip
import uk.co.selvenex.app.ui.components.Field
import uk.co.selvenex.app.ui.components.WideBtn
import uk.co.selvenex.app.ui.theme.Tokens
import uk.co.selvenex.app.ui.visit.Sheet

/*
 * The change-draft sheet lets the user ask for a revised draft or write their
 * own text for a decision.
 */
@Composable
private fun ChangeSheet(store: WorkdayStore, id: String, onClose: () -> Unit) {
    // Throws if no decision has this id, so the caller must pass an id present in the current day.
    val decision = store.day.decisions.first { it.id == id }
    // Both modes keep their own text, so switching tabs loses neither.
    var manual by remember { mutableStateOf(false) }
    var text by remember { mutableStateOf("") }
    // Seeded once with the saved reply, or a freshly generated draft when there is none; remember
    // keeps the user's edits from being reset on recomposition.
    var edit by remember { mutableStateOf(decision.reply ?: OfficeBrain.describe(store.day, decision).reply) }
    Sheet(onClose) {
        Text("Change the draft", style = MaterialTheme.typography.titleLarge)
        Text(
            decision.reply ?: OfficeBrain.describe(store.day, decision).reply,
            modifier = Modifier.padding(vertical = 8.dp),
            color = Tokens.muted,
            style = MaterialTheme.typography.bodySmall
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Chip("Ask Office", !manual, onTap = { manual = false })
            Chip("Edit text myself", manual, onTap = { manual = true })
        }
        if (!manual) {
            Field("How should it change?", text, { text = it }, placeholder = "e.g. Make it shorter, keep the fee clear", lines = 2)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(top = 8.dp)) {
                for (p in listOf("Make it shorter", "Warmer tone", "Keep the fee clear")) {
                    // A suggestion replaces whatever was typed rather than appending to it.
                    Chip(p, false) { text = p }
                }
            }
            Spacer(Modifier.height(12.dp))
            // A null from revise means the request wasn't understood: the draft stays as it was
            // and the sheet remains open.
            WideBtn("Update draft", onTap = {
                val next = OfficeBrain.revise(store.day, decision, text)
                if (next == null) store.say("I can make it shorter, warmer or clearer about the fee. The draft hasn’t changed.")
                else {
                    store.setReply(id, next)
                    onClose()
                    store.say("Draft updated. Review it before sending.")
                }
            })
        } else {
            Field("Your message", edit, { edit = it }, lines = 4)
            Spacer(Modifier.height(12.dp))
            WideBtn("Save draft", onTap = {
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
