/*
 * Carries a visit from checking its readings, through customer acknowledgement, to viewing and
 * exporting the issued record. RecordReview makes the engineer tick a confirmation, then stores
 * reviewed = true on the visit's work and calls onSign. Acknowledge collects a name, a signing
 * capacity, consent and an optional finger-drawn signature. It writes the drawing to a PNG through
 * saveSignature, calls store.createRecord, then passes the work's resulting docId to onDone.
 * DocumentScreen finds that record in store.day.records, shows it, and can render it to a one-page
 * PDF through sharePdf or ask the store to share it.
 */
package uk.co.selvenex.app.ui.record

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas as AndroidCanvas
import android.graphics.Color as AndroidColor
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import uk.co.selvenex.app.data.WorkdayStore
import uk.co.selvenex.app.model.ServiceRecord
import uk.co.selvenex.app.ui.components.CheckLine
import uk.co.selvenex.app.ui.components.Chip
import uk.co.selvenex.app.ui.components.Expandable
import uk.co.selvenex.app.ui.components.Field
import uk.co.selvenex.app.ui.components.Heading
import uk.co.selvenex.app.ui.components.Notice
import uk.co.selvenex.app.ui.components.NoticeTone
import uk.co.selvenex.app.ui.components.TextLink
import uk.co.selvenex.app.ui.components.Tone
import uk.co.selvenex.app.ui.components.WideBtn
import uk.co.selvenex.app.ui.theme.Tokens
import uk.co.selvenex.app.ui.visit.BackRow

@Composable
fun RecordReview(store: WorkdayStore, id: String, onBack: () -> Unit, onSign: () -> Unit) {
    // If the store has no visit for this id, the screen emits nothing.
    val v = store.visit(id) ?: return
    val w = store.work(id)
    // Seeded from the stored reviewed flag, so returning here shows an earlier confirmation; the
    // local value is only written back, as true, when the button is pressed with it ticked.
    var checked by remember { mutableStateOf(w.reviewed) }
    Column {
        BackRow("Readings", onBack)
        Heading("Before customer acknowledgement", "Review service record")
        Text("${v.customer} · ${v.address}", color = Tokens.muted, style = MaterialTheme.typography.bodySmall)
        for (a in w.assets) {
            Column(Modifier.fillMaxWidth().padding(top = 12.dp).background(Tokens.paper, RoundedCornerShape(4.dp)).border(1.dp, Tokens.line, RoundedCornerShape(4.dp)).padding(14.dp)) {
                Text(a.name, style = MaterialTheme.typography.titleSmall)
                Text(a.model, color = Tokens.muted, style = MaterialTheme.typography.bodySmall)
                // Pressure and CO get their units appended, while the ratio is shown exactly as
                // stored.
                listOf("Working pressure" to "${a.pressure} mbar", "CO" to "${a.co} ppm", "CO / CO₂" to a.ratio).forEach { (k, value) ->
                    Row(Modifier.fillMaxWidth().padding(top = 6.dp)) { Text(k, Modifier.weight(1f), color = Tokens.muted); Text(value, fontWeight = FontWeight.SemiBold) }
                }
            }
        }
        Text(w.note.ifBlank { "No additional attendance note." }, Modifier.padding(vertical = 12.dp), style = MaterialTheme.typography.bodyMedium)
        CheckLine("I have checked the entered readings and appliance details.", checked, onChange = { checked = it })
        WideBtn("Customer acknowledgement") {
            // The reviewed flag is saved through store.edit before onSign runs, so the next screen
            // already sees the record as reviewed.
            if (!checked) store.say("Review the readings and confirm they were checked.") else { store.edit(id) { it.copy(reviewed = true) }; onSign() }
        }
        Text("Customer acknowledgement records receipt; it is separate from the engineer’s technical judgement.", Modifier.padding(top = 10.dp), color = Tokens.muted, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
fun Acknowledge(store: WorkdayStore, id: String, onBack: () -> Unit, onDone: (String) -> Unit) {
    val context = LocalContext.current
    val v = store.visit(id) ?: return
    var name by remember { mutableStateOf("") }
    var capacity by remember { mutableStateOf("Customer") }
    var consent by remember { mutableStateOf(false) }
    var reasonOpen by remember { mutableStateOf(false) }
    var reason by remember { mutableStateOf("") }
    // strokes holds finished strokes as a snapshot list so adding or clearing redraws the canvas,
    // while current holds the stroke still being drawn.
    val strokes = remember { mutableStateListOf<List<Offset>>() }
    var current by remember { mutableStateOf(emptyList<Offset>()) }
    // Starts at 1x1 rather than zero until the first layout reports the canvas pixel size; the
    // same size becomes the bitmap size, so touch offsets map one to one onto the saved PNG.
    var size by remember { mutableStateOf(IntSize(1, 1)) }
    Column {
        BackRow("Review record", onBack)
        Heading(v.customer, "Customer acknowledgement")
        Text("The customer acknowledges receiving the reviewed record. This does not certify technical safety.", color = Tokens.muted, style = MaterialTheme.typography.bodySmall)
        Field("Full name", name, { name = it }, placeholder = "Customer’s full name")
        Text("Signing as", Modifier.padding(top = 14.dp, bottom = 6.dp), style = MaterialTheme.typography.labelLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { listOf("Customer", "Tenant / occupier", "Representative").forEach { c -> Chip(c, capacity == c, onClick = { capacity = c }) } }
        Text("Signature", Modifier.padding(top = 14.dp, bottom = 6.dp), style = MaterialTheme.typography.labelLarge)
        androidx.compose.foundation.Canvas(Modifier.fillMaxWidth().height(170.dp).background(Tokens.paper, RoundedCornerShape(4.dp)).border(1.dp, Tokens.line, RoundedCornerShape(4.dp)).onSizeChanged { size = it }
            .pointerInput(Unit) { detectDragGestures({ current = listOf(it) }, { strokes += current; current = emptyList() }) { change, _ -> current = current + change.position } }) {
            // Draws finished strokes plus the one in progress; lists with fewer than two points
            // are skipped because a path needs a segment.
            for (s in strokes + listOf(current)) if (s.size > 1) { val p = Path().apply { moveTo(s[0].x, s[0].y); s.drop(1).forEach { lineTo(it.x, it.y) } }; drawPath(p, Tokens.ink, style = Stroke(5f, cap = StrokeCap.Round)) }
        }
        // Only finished strokes are removed; current is already empty whenever no drag is under
        // way.
        TextLink("Clear drawing") { strokes.clear() }
        Text("Draw above, or the typed name is used.", color = Tokens.muted, style = MaterialTheme.typography.bodySmall)
        CheckLine("Customer has reviewed this record and agrees to acknowledge receipt.", consent) { consent = it }
        WideBtn("Save acknowledgement") {
            // The name must be at least three characters after trimming, so "Al " (which trims to
            // "Al", two characters) is rejected, and consent must be ticked.
            if (name.trim().length < 3 || !consent) store.say("Enter the full name and confirm the customer’s acknowledgement.") else {
                // A PNG is written only when at least one stroke exists; otherwise no signature
                // path is passed and the typed name stands alone.
                val sig = if (strokes.isNotEmpty()) saveSignature(context, id, strokes, size) else null
                // Creates the record as acknowledged with an empty reason, then reads docId back
                // from the work; if it is still null, onDone is not called.
                store.createRecord(id, true, name.trim(), capacity, "", sig); store.work(id).docId?.let(onDone)
            }
        }
        Expandable("Customer unavailable or declines?", reasonOpen, { reasonOpen = !reasonOpen }) {
            Field("Reason", reason, { reason = it }, placeholder = "Record why acknowledgement was not obtained", lines = 2)
            Spacer(Modifier.height(10.dp))
            // The declined path needs a reason of at least five trimmed characters and creates an
            // unacknowledged record with no signer, no capacity and no signature.
            WideBtn("Save without customer signature", tone = Tone.Secondary) { if (reason.trim().length < 5) store.say("Record why acknowledgement could not be obtained.") else { store.createRecord(id, false, "", "", reason.trim(), null); store.work(id).docId?.let(onDone) } }
        }
    }
}

/**
 * Redraws the strokes as straight segments on a white bitmap the size of the canvas and saves it
 * as a PNG under filesDir/signatures. The name combines the visit id and the current millisecond,
 * so each save makes a new file, and the method returns that file's path.
 */
private fun saveSignature(context: Context, id: String, strokes: List<List<Offset>>, size: IntSize): String {
    // Bitmap.createBitmap rejects zero dimensions, hence the floor of 1.
    val bmp = Bitmap.createBitmap(size.width.coerceAtLeast(1), size.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    val c = AndroidCanvas(bmp); c.drawColor(AndroidColor.WHITE)
    val p = Paint().apply { color = AndroidColor.rgb(28, 44, 57); strokeWidth = 5f; style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; isAntiAlias = true }
    // A stroke of n points yields n-1 segments, so a one-point stroke draws nothing.
    for (s in strokes) for (i in 1 until s.size) c.drawLine(s[i - 1].x, s[i - 1].y, s[i].x, s[i].y, p)
    val file = File(context.filesDir, "signatures").apply { mkdirs() }; val f = File(file, "$id-${System.currentTimeMillis()}.png")
    // PNG is lossless, so the quality argument of 100 has no effect on the output.
    f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }; return f.path
}

@Composable
fun DocumentScreen(store: WorkdayStore, docId: String, onBack: () -> Unit, onContinue: (String) -> Unit) {
    val context = LocalContext.current
    // Text returns Unit, which lets the lookup fall back to a placeholder message and leave the
    // screen when no record has this id.
    val doc = store.day.records.firstOrNull { it.id == docId } ?: return Text("No issued record yet.")
    Column {
        BackRow("Visit", onBack)
        Heading(doc.id, "Service record")
        // Two lines: acknowledgement status (with the reason if there is no signature) and sync
        // status; the tone is Good only when acknowledged.
        Notice((if (doc.ack) "Acknowledgement recorded" else "No customer signature · ${doc.reason}") + "\n" + (if (doc.queued) "Saved on phone · waiting to sync" else "Saved with attendance"), if (doc.ack) NoticeTone.Good else NoticeTone.Warn)
        Column(Modifier.fillMaxWidth().padding(vertical = 10.dp).background(Tokens.paper, RoundedCornerShape(4.dp)).border(1.dp, Tokens.line, RoundedCornerShape(4.dp)).padding(16.dp)) {
            Text(doc.customer, style = MaterialTheme.typography.titleSmall); Text(doc.address, color = Tokens.muted, style = MaterialTheme.typography.bodySmall)
            for (a in doc.assets) { Text("${a.name} · ${a.model}", Modifier.padding(top = 10.dp), style = MaterialTheme.typography.labelLarge); Text("${a.pressure} mbar · CO ${a.co} ppm · ratio ${a.ratio}", style = MaterialTheme.typography.bodySmall) }
            if (doc.note.isNotBlank()) Text(doc.note, Modifier.padding(top = 10.dp), style = MaterialTheme.typography.bodySmall)
            Text(if (doc.ack) "Acknowledged by ${doc.signer} · ${doc.capacity}" else "Reason: ${doc.reason}", Modifier.padding(top = 10.dp), style = MaterialTheme.typography.bodySmall)
            // The decode is remembered per path so the file is not re-read on every recomposition;
            // if decoding returns null, no image is shown.
            doc.signaturePath?.let { path -> remember(path) { BitmapFactory.decodeFile(path)?.asImageBitmap() }?.let { Image(it, "Customer acknowledgement drawing", Modifier.padding(top = 8.dp).height(70.dp)) } }
            Text("Example service record · not a statutory gas safety certificate.", Modifier.padding(top = 10.dp), color = Tokens.muted, style = MaterialTheme.typography.bodySmall)
        }
        WideBtn("Download record PDF") { sharePdf(context, doc) }
        Spacer(Modifier.height(10.dp))
        // The label reflects three states, but the same shareRecord call is made online or
        // offline; the button is disabled once the record is marked shared.
        WideBtn(if (doc.shared) "Shared in customer chat" else if (store.online) "Share in customer chat" else "Queue share for reconnection", Tone.Secondary, enabled = !doc.shared) { store.shareRecord(doc.id) }
        Spacer(Modifier.height(10.dp))
        WideBtn("Continue to outcome", Tone.Quiet) { onContinue(doc.visitId) }
    }
}

/**
 * Draws the record on one 595 by 842 point page (A4 in PDF points) and writes it to
 * cacheDir/records/<id>.pdf, replacing any earlier export of the same record. It then offers the
 * file to other apps through FileProvider, whose authority "<package>.files" must match the
 * provider declared in the app manifest.
 */
private fun sharePdf(context: Context, doc: ServiceRecord) {
    val pdf = PdfDocument(); val page = pdf.startPage(PdfDocument.PageInfo.Builder(595, 842, 1).create()); val c = page.canvas
    val p = Paint().apply { textSize = 11f; isAntiAlias = true }; val bold = Paint(p).apply { isFakeBoldText = true; textSize = 13f }
    // y is a running baseline: each line draws at x 48 and then advances by its gap. For example,
    // the header sits at y 60, the id line at 80, the disclaimer at 97, and the customer name at
    // 123 after the disclaimer's 26 gap.
    var y = 60f; fun line(t: String, paint: Paint = p, gap: Float = 17f) { c.drawText(t, 48f, y, paint); y += gap }
    // Only the first ten characters of created are printed.
    line("BOOK THE JOB · EXAMPLE SERVICE RECORD", bold, 20f); line("${doc.id} | ${doc.created.take(10)}"); line("Not a statutory gas safety certificate", gap = 26f)
    line(doc.customer, bold); line(doc.address, gap = 24f)
    for (a in doc.assets) { line("${a.name} | ${a.model}", bold); line("Working pressure: ${a.pressure} mbar"); line("CO: ${a.co} ppm"); line("CO / CO2 ratio: ${a.ratio}", gap = 24f) }
    // The note is cut every 80 characters regardless of word boundaries, then 10 extra points
    // separate it from the acknowledgement line.
    line("Engineer: ${doc.engineer}"); doc.note.chunked(80).forEach { line(it) }; y += 10f
    line(if (doc.ack) "Acknowledged by: ${doc.signer} (${doc.capacity})" else "No signature: ${doc.reason}", bold)
    line("Customer acknowledgement records receipt only.")
    // The signature is scaled to 220 points wide with its aspect ratio kept; a 1080x340 bitmap
    // becomes about 220x69.3, drawn starting at the current y.
    doc.signaturePath?.let { path -> BitmapFactory.decodeFile(path)?.let { bmp -> val w=220f; val h = bmp.height*w/bmp.width; c.drawBitmap(bmp,null,RectF(48f,y,48f+w,y+h),null) } }
    pdf.finishPage(page); val file = File(context.cacheDir, "records").apply { mkdirs() }; val f = File(file, "${doc.id}.pdf")
    // The page was finished before writeTo and the document is closed only after writing. The
    // content URI lets the receiving app read a file in private cache storage.
    f.outputStream().use(pdf::writeTo); pdf.close(); val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", f)
    // The read-permission flag grants the chosen app temporary access to the URI.
    val i = Intent(Intent.ACTION_SEND).apply { type = "application/pdf"; putExtra(Intent.EXTRA_STREAM, uri); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }
    // The chooser lets the user pick the target app each time, titled with the record id.
    context.startActivity(Intent.createChooser(i, "Service record ${doc.id}"))
}
