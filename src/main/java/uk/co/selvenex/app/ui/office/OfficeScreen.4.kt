package uk.co.selvenex.app.ui.office

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import uk.co.selvenex.app.data.WorkdayStore
import uk.co.selvenex.app.ui.components.BeaverSays
import uk.co.selvenex.app.ui.components.Field
import uk.co.selvenex.app.ui.components.Icons
import uk.co.selvenex.app.ui.components.TextLink
import uk.co.selvenex.app.ui.components.WideBtn
import uk.co.selvenex.app.ui.theme.Tokens

// Chat panel: the last messages, the input field, the send button and the quick-message links.
@Composable
private fun Chat(store: WorkdayStore) {
    // The draft lives in remember, so it is lost when Chat leaves the composition or the activity
    // is recreated.
    var draft by remember { mutableStateOf("") }
    Column {
        if (store.day.messages.isEmpty()) {
            BeaverSays("What needs doing? Ask about today, or tell me you’re running late.")
        }
        // Only the newest ten messages are shown; with fewer, all appear in stored order.
        store.day.messages.takeLast(10).forEach { m ->
            Row(
                Modifier.fillMaxWidth().padding(vertical = 4.dp),
                horizontalArrangement = if (m.fromMe) Arrangement.End else Arrangement.Start,
            ) {
                // fromMe picks both side and colours; bubbles never grow wider than 290dp.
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
        // Send stays disabled while offline or while the draft is empty or whitespace only; the
        // draft is cleared only after officeSend has received it.
        WideBtn(
            "Send",
            enabled = store.online && draft.isNotBlank(),
            icon = Icons.arrow,
            onClick = {
                store.officeSend(draft)
                draft = ""
            },
        )
        // The quick links send fixed text without the online check that guards Send, and they
        // leave the draft untouched.
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            TextLink("What’s on today?") { store.officeSend("What is on today?") }
            TextLink("I’m running late") { store.officeSend("I am running an hour late at Morgan’s") }
        }
    }
}
