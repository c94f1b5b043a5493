/*
 * Renders the tools area, choosing what to show from the page key supplied by the caller: a
 * landing menu, a manual search, or one of two offline calculators. Navigation is owned by the
 * caller, since every tap only calls onPage with a new key, and any key that is not "flow", "vat"
 * or "manuals" (including the empty string used by the back rows) falls through to the landing
 * menu. The manual search filters the bundled list in memory and opens a chosen link through an
 * ACTION_VIEW intent, while AskManual hands a built query to a web search. The calculators keep
 * their inputs in remembered state and compute only when the button is pressed.
 */
package uk.co.selvenex.app.ui.tools

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import uk.co.selvenex.app.data.WorkdayStore
import uk.co.selvenex.app.ui.components.Chip
import uk.co.selvenex.app.ui.components.Field
import uk.co.selvenex.app.ui.components.Heading
import uk.co.selvenex.app.ui.components.Icons
import uk.co.selvenex.app.ui.components.ListRow
import uk.co.selvenex.app.ui.components.Notice
import uk.co.selvenex.app.ui.components.NoticeTone
import uk.co.selvenex.app.ui.components.SectionLabel
import uk.co.selvenex.app.ui.components.WideBtn
import uk.co.selvenex.app.ui.theme.Tokens
import uk.co.selvenex.app.ui.visit.BackRow

/**
 * One catalogue entry; terms is a lowercase keyword string that the search matches by substring,
 * so it must stay lowercase for matches to work.
 */
private data class Manual(val id: String, val brand: String, val title: String, val detail: String, val url: String, val terms: String)

// Bundled sample catalogue; links point to the manufacturers' own sites.
private val manuals = listOf(
    Manual("worcester", "Worcester Bosch", "Greenstar i Combi ErP", "Installation & servicing · verify exact model and edition",
        "https://www.worcester-bosch.co.uk/professional/support/literature/greenstar-i-combi-installation-instructions",
        "worcester bosch greenstar i 25i 30i combi erp"),
    Manual("system", "Worcester Bosch", "Greenstar 27–30 i System ErP", "Installation & servicing · select manufacture-date version",
        "https://www.worcester-bosch.co.uk/professional/support/literature/greenstar-27-30-i-system-installation-instructions",
        "worcester greenstar 30i system erp"),
    Manual("vaillant", "Vaillant", "ecoTEC plus · VU/VUW ..6/5-5", "Installation & maintenance · 0020244997_07",
        "https://professional.vaillant.co.uk/downloads/product-manuals/ecotec-plus-1/ecotec-plus-combi-and-system-installation-instructions-2422739.pdf",
        "vaillant ecotec plus 612 615 618 624 630 637 825 832 835 838"),
)

/**
 * Switches on page; "flow" and "vat" share one Calculator call that receives the key to pick its
 * mode.
 */
@Composable
fun ToolsScreen(store: WorkdayStore, page: String, onPage: (String) -> Unit) {
    val ctx = LocalContext.current
    when (page) {
        "flow", "vat" -> Calculator(page, { onPage("") })
        "manuals" -> Column {
            BackRow("Tools", { onPage("") })
            Heading("Online library", "Manuals")
            // While offline, the search field, results and AskManual are all left out of the
            // composition, so their remembered text is discarded and starts empty when the device
            // reconnects.
            if (!store.online) Notice("Connect to search and open manuals. Your job notes and calculators still work offline.", NoticeTone.Warn)
            else {
                var q by remember { mutableStateOf("") }
                Field("Search", q, { q = it }, placeholder = "Make, model or appliance…")
                Spacer(Modifier.height(8.dp))
                // Lowercases and splits on runs of whitespace; a blank query splits to a single
                // empty string that the filter drops, leaving no words.
                val words = q.trim().lowercase().split(Regex("\\s+")).filter(String::isNotBlank)
                // Each word must appear somewhere in terms, so with no words every entry matches
                // and the full list shows. For "greenstar 30i", both Worcester entries match and
                // Vaillant does not. Because this is a substring test, "30" also matches Vaillant
                // through "630".
                val hits = manuals.filter { m -> words.all { it in m.terms } }
                // The notice appears above an empty list; the forEach below then draws nothing.
                if (hits.isEmpty()) Notice("No match in this sample catalogue. Try “Greenstar” or “Vaillant”.")
                hits.forEach { m ->
                    ListRow(Icons.book, m.title, "${m.brand} · ${m.detail}", onClick = {
                        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(m.url)))
                    })
                }
                Text("Manufacturer sources. Check the appliance model and document edition before use.", color = Tokens.muted, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 10.dp))
                SectionLabel("Ask about an appliance", "Online")
                AskManual()
            }
        }
        else -> Column {
            Heading("In your pocket", "Tools")
            // clickable comes before padding, so the padded area is part of the tap target too.
            Row(Modifier.fillMaxWidth().background(Tokens.hero, RoundedCornerShape(2.dp)).clickable { onPage("manuals") }.padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.book, null, tint = Color.White, modifier = Modifier.size(26.dp))
                Column(Modifier.weight(1f).padding(start = 14.dp)) {
                    Text("Manuals", color = Color.White, style = MaterialTheme.typography.titleLarge)
                    Text("Find the installation and servicing manual.", color = Tokens.heroMuted, style = MaterialTheme.typography.bodySmall)
                }
                Icon(Icons.arrow, null, tint = Color.White, modifier = Modifier.size(20.dp))
            }
            Text("Manufacturer manuals · needs signal", color = Tokens.muted, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 8.dp))
            SectionLabel("Calculators", "Works offline")
            ListRow(Icons.calculator, "Water flow", "Litres collected → litres per minute", onClick = { onPage("flow") })
            ListRow(Icons.calculator, "VAT", "Add or remove VAT from an amount", onClick = { onPage("vat") })
        }
    }
}

/**
 * Builds a web search for the typed make and model. The button stays disabled while the field is
 * blank, so no empty query is sent.
 */
@Composable
private fun AskManual() {
    val ctx = LocalContext.current
    var ask by remember { mutableStateOf("") }
    Field("Make and model", ask, { ask = it }, placeholder = "e.g. Worcester Greenstar 30i", lines = 1)
    Spacer(Modifier.height(10.dp))
    // The fixed suffix is appended after trimming, and Uri.encode escapes spaces and symbols so
    // the whole phrase survives as a single q parameter.
    WideBtn("Find the manual", enabled = ask.isNotBlank(), icon = Icons.external, onClick = {
        val search = ask.trim() + " installation and servicing manual filetype:pdf"
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/search?q=${Uri.encode(search)}")))
    })
    Text("Opens the manufacturer’s PDF manuals in your browser. Always check the edition matches the appliance.", color = Tokens.muted, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 8.dp))
}

/**
 * Any kind other than "flow" runs as the VAT calculator. Fields a and b hold the two inputs for
 * either mode, and b starts at "20" only for VAT.
 */
@Composable
private fun Calculator(kind: String, onBack: () -> Unit) {
    var a by remember { mutableStateOf("") }; var b by remember { mutableStateOf(if (kind == "vat") "20" else "") }
    var remove by remember { mutableStateOf(false) }; var result by remember { mutableStateOf<String?>(null) }
    Column {
        BackRow("Tools", onBack)
        Heading("Works offline", if (kind == "flow") "Water flow" else "VAT calculator")
        if (kind == "flow") {
            Field("Volume collected", a, { a = it }, placeholder = "e.g. 2", numeric = true, unit = "litres")
            Field("Time", b, { b = it }, placeholder = "e.g. 10", numeric = true, unit = "seconds")
        } else {
            Field("Amount", a, { a = it }, placeholder = "e.g. 100", numeric = true, unit = "£")
            Field("VAT rate", b, { b = it }, numeric = true, unit = "%")
            Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.Top) { Chip("Add VAT", !remove) { remove = false }; Spacer(Modifier.size(8.dp)); Chip("Remove VAT", remove) { remove = true } }
        }
        Spacer(Modifier.height(16.dp))
        // Rejects unparsable or negative input, and a flow time of zero or less; a VAT rate of 0
        // is allowed. Flow is x·60/y, so 2 litres in 10 seconds gives 12.00 litres / minute.
        // Adding VAT at 20 to 100 gives net 100, VAT 20, gross 120. Removing VAT from 120 divides
        // by 1.2, giving net 100 and VAT 20.
        WideBtn("Calculate", onClick = {
            val x = a.toDoubleOrNull(); val y = b.toDoubleOrNull()
            result = if (x == null || y == null || x < 0 || (kind == "flow" && y <= 0) || y < 0) "Enter valid positive values. Flow time must be greater than zero."
            else if (kind == "flow") "%.2f litres / minute".format(x * 60 / y) else { val net = if (remove) x / (1 + y / 100) else x; val gross = if (remove) x else x * (1 + y / 100); "Net £%.2f · VAT £%.2f · Gross £%.2f".format(net, gross - net, gross) }
        })
        // The result stays on screen until Calculate is pressed again; editing the fields does not
        // clear it.
        result?.let { Notice(it, NoticeTone.Info, Modifier.padding(top = 12.dp)) }
    }
}
