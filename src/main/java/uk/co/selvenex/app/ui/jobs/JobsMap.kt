/*
 * Shows a day's visits on an osmdroid map and lists them with rough drive times between
 * consecutive stops. Postcodes are pulled from each visit's address, geocoded in one batched POST
 * on the IO dispatcher, and stored in a process-wide cache that also remembers postcodes with no
 * result. JobsMap sorts visits by time, starts geocoding whenever the address list changes, and
 * rebuilds the numbered pins and route line from the resulting points. Tapping a pin opens a
 * detail card over the map, and the list below sums each known leg into a daily total.
 */
package uk.co.selvenex.app.ui.jobs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color as AndroidColor
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import uk.co.selvenex.app.BuildConfig
import uk.co.selvenex.app.model.Visit
import uk.co.selvenex.app.ui.components.Btn
import uk.co.selvenex.app.ui.components.Icons
import uk.co.selvenex.app.ui.theme.Tokens

/**
 * Keyed by uppercased postcode. A null value marks a postcode the service answered without a
 * result, and `in` checks keys only, so that postcode is not requested again.
 */
private val cache = Collections.synchronizedMap(mutableMapOf<String, GeoPoint?>())

fun postcodeOf(address: String): String? {
    // Matches the first UK-style postcode anywhere in the text. For example, "bs13dx" first takes
    // "bs13" greedily, fails on "dx", then backtracks to "bs1" + "3dx" and yields "BS1 3DX".
    // Returns null when nothing matches.
    val m = Regex("\\b([A-Z]{1,2}\\d[A-Z\\d]?)\\s*(\\d[A-Z]{2})\\b", RegexOption.IGNORE_CASE).find(address)
    return m?.let { "${it.groupValues[1]} ${it.groupValues[2]}".uppercase() }
}

private suspend fun locate(postcodes: List<String>): Map<String, GeoPoint?> = withContext(Dispatchers.IO) {
    // Only distinct postcodes that have never been cached go into the request, so repeated calls
    // with the same day cost no network traffic.
    val need = postcodes.distinct().filter { it !in cache }
    // Any network or JSON failure is swallowed here and nothing is cached, so those postcodes come
    // back null now and are retried on the next call.
    if (need.isNotEmpty()) runCatching {
        val conn = URL(BuildConfig.POSTCODE_URL).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"; conn.doOutput = true; conn.connectTimeout = 10000
        conn.setRequestProperty("Content-Type", "application/json")
        // The request body is {"postcodes":[...]} holding only the uncached postcodes.
        conn.outputStream.use { it.write(JSONObject().put("postcodes", JSONArray(need)).toString().toByteArray()) }
        // disconnect runs in finally, so the connection is released even when reading or parsing
        // the reply throws.
        val arr = try {
            JSONObject(conn.inputStream.bufferedReader().use { it.readText() }).getJSONArray("result")
        } finally { conn.disconnect() }
        for (i in 0 until arr.length()) {
            val x = arr.getJSONObject(i); val r = x.optJSONObject("result")
            // optJSONObject gives null for a missing or null result, and that null is cached as a
            // known miss under the uppercased query.
            cache[x.getString("query").uppercase()] = r?.let { GeoPoint(it.getDouble("latitude"), it.getDouble("longitude")) }
        }
    }
    // Built from the caller's list, so duplicates collapse into one key and uncached postcodes map
    // to null.
    postcodes.associateWith { cache[it] }
}

/** Rough door-to-door minutes between two points: straight line × detour, at 28 km/h, +4 min. */
fun driveMinutes(a: GeoPoint, b: GeoPoint): Int {
    // Haversine distance with the Earth's radius in km.
    val r = 6371.0
    val dLat = Math.toRadians(b.latitude - a.latitude)
    val dLng = Math.toRadians(b.longitude - a.longitude)
    val h = sin(dLat / 2) * sin(dLat / 2) +
        cos(Math.toRadians(a.latitude)) * cos(Math.toRadians(b.latitude)) * (sin(dLng / 2) * sin(dLng / 2))
    val km = 2 * r * asin(sqrt(h))
    // A 10 km straight line becomes 13.5 km after the 1.35 detour factor, then 13.5 × 60 / 28 ≈
    // 28.9 min, plus 4 gives 33. Identical points give 4.
    return (1.35 * km * 60 / 28 + 4).roundToInt()
}

/**
 * Draws a fresh 30 dp badge on every call: a white disc, then a coloured disc inset by 2.5 dp to
 * leave a white ring, green when done and blue otherwise.
 */
private fun pin(context: Context, n: Int, done: Boolean): BitmapDrawable {
    val d = context.resources.displayMetrics.density
    val size = (30 * d).toInt()
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    val p = Paint(Paint.ANTI_ALIAS_FLAG)
    p.color = AndroidColor.WHITE
    c.drawCircle(size / 2f, size / 2f, size / 2f, p)
    p.color = if (done) 0xFF2F7A4F.toInt() else 0xFF24669D.toInt()
    c.drawCircle(size / 2f, size / 2f, size / 2f - 2.5f * d, p)
    p.color = AndroidColor.WHITE; p.textSize = 13 * d; p.typeface = Typeface.DEFAULT_BOLD
    p.textAlign = Paint.Align.CENTER
    // The 4.5 dp baseline shift roughly centres the digits vertically, because drawText positions
    // text by its baseline.
    c.drawText(n.toString(), size / 2f, size / 2f + 4.5f * d, p)
    return BitmapDrawable(context.resources, bmp)
}

/** Real map of a day's visits (OpenStreetMap tiles, no API key) plus a drive-time estimate. */
@Composable
fun JobsMap(visits: List<Visit>, onOpen: (String) -> Unit) {
    val context = LocalContext.current
    // This order sets both the pin numbers and which pairs of visits form a drive leg.
    val ordered = visits.sortedBy { it.time }
    var points by remember { mutableStateOf<Map<String, GeoPoint?>>(emptyMap()) }
    // Keyed on the joined addresses, so geocoding reruns only when addresses or their time order
    // change.
    LaunchedEffect(ordered.joinToString { it.address }) {
        Configuration.getInstance().userAgentValue = context.packageName
        points = locate(ordered.mapNotNull { postcodeOf(it.address) })
    }
    var picked by remember { mutableStateOf<Visit?>(null) }
    // A plain local recomputed on every composition: the list loop adds to it, and the footer
    // reads it after the loop.
    var total = 0

    Column {
        Box {
            AndroidView(
                modifier = Modifier.fillMaxWidth().height(320.dp)
                    .clip(RoundedCornerShape(4.dp)).border(1.dp, Tokens.line, RoundedCornerShape(4.dp)),
                factory = {
                    MapView(it).apply {
                        setTileSource(TileSourceFactory.MAPNIK)
                        setMultiTouchControls(true)
                        // These zoom and centre values apply only until the update block positions
                        // the map around located visits.
                        controller.setZoom(12.0)
                        controller.setCenter(GeoPoint(51.4545, -2.5879))
                    }
                },
                update = { map ->
                    map.overlays.clear()
                    val pts = ordered.mapNotNull { j -> pointOf(points, j)?.let { j to it } }
                    if (pts.size > 1) map.overlays.add(Polyline().apply {
                        setPoints(pts.map { it.second }); outlinePaint.color = 0xCC24669D.toInt(); outlinePaint.strokeWidth = 8f
                    })
                    pts.forEachIndexed { i, (job, p) ->
                        map.overlays.add(Marker(map).apply {
                            position = p; icon = pin(context, i + 1, job.done); setAnchor(0.5f, 0.5f)
                            title = "${job.time} · ${job.customer}"
                            // Returning true consumes the tap, and setting picked shows the card
                            // below.
                            setOnMarkerClickListener { _, _ -> picked = job; true }
                        })
                    }
                    if (pts.size > 1) map.post {
                        // Deferred with post so it runs after layout. increaseByScale pads the box
                        // so pins at the edges stay in view.
                        map.zoomToBoundingBox(BoundingBox.fromGeoPoints(pts.map { it.second }).increaseByScale(1.5f), false)
                    } else if (pts.size == 1) map.controller.setCenter(pts[0].second)
                    map.invalidate()
                },
            )
            // Overlays the bottom of the map while a visit is picked. Both the close icon and
            // "Open job" clear the selection.
            picked?.let { job ->
                Column(modifier = Modifier.align(Alignment.BottomCenter).padding(10.dp).fillMaxWidth()
                    .shadow(6.dp, RoundedCornerShape(4.dp))
                    .background(Tokens.paper, RoundedCornerShape(4.dp)).padding(14.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(job.window, modifier = Modifier.weight(1f),
                            color = Tokens.accent, style = MaterialTheme.typography.labelLarge)
                        Icon(Icons.close, "Close",
                            modifier = Modifier.size(20.dp).clickable { picked = null }, tint = Tokens.muted)
                    }
                    Text(job.customer, color = Tokens.ink, style = MaterialTheme.typography.titleMedium)
                    Text(job.title, color = Tokens.muted, style = MaterialTheme.typography.bodyMedium)
                    Text(job.address, color = Tokens.muted, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(10.dp))
                    Btn("Open job", icon = Icons.arrow, onClick = { picked = null; onOpen(job.id) })
                }
            }
        }
        Text("© OpenStreetMap contributors", color = Tokens.muted,
            style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp))

        ordered.forEachIndexed { i, job ->
            val prev = if (i > 0) pointOf(points, ordered[i - 1]) else null
            val cur = pointOf(points, job)
            if (i > 0) {
                // A leg is timed only when both endpoints resolved. Unknown legs show a fallback
                // message and add nothing to the total.
                val mins = if (prev != null && cur != null) driveMinutes(prev, cur) else null
                if (mins != null) total += mins
                Row(modifier = Modifier.padding(start = 12.dp, top = 6.dp, bottom = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.clock, null, modifier = Modifier.size(14.dp), tint = Tokens.muted)
                    Text(mins?.let { "  ≈ $it min drive" } ?: "  Drive time unknown · no postcode",
                        color = Tokens.muted, style = MaterialTheme.typography.bodySmall)
                }
            }
            JobRow(job, onClick = { onOpen(job.id) })
        }
        // The total sentence appears only when at least one leg was timed.
        Text((if (total > 0) "About $total minutes of driving between visits today. " else "") +
            "Drive times are estimates from postcodes, not live traffic.",
            color = Tokens.muted, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 10.dp))
    }
}

/**
 * Looks up by re-extracting the postcode. Returns null when the address has none or it has not
 * been, or could not be, geocoded.
 */
private fun pointOf(points: Map<String, GeoPoint?>, j: Visit): GeoPoint? =
    postcodeOf(j.address)?.let { points[it] }
