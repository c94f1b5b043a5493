/*
 * Builds the app's vector icons from SVG path text. Small helpers write circles and rounded
 * rectangles as path strings, and each icon parses its strings into one ImageVector. The line
 * icons are built as soon as Icons is first touched, while the beaver is a lazy val that is built
 * on its first read.
 */
package uk.co.selvenex.app.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

// Line icons: 24px grid, 1.8 stroke, round caps/joins, stroked in black so
// they take the tint of whatever is rendering them.

internal object Icons {
    /**
     * Draws the circle as two relative half-circle arcs from its leftmost point, with no closing
     * z; circle(12f, 12f, 9f) starts at M3.0,12.0, then arcs by 18.0 and back by -18.0.
     */
    private fun circle(cx: Float, cy: Float, r: Float) =
        "M${cx - r},${cy} a$r,$r 0 1,0 ${2 * r},0 a$r,$r 0 1,0 ${-2 * r},0"

    /** Rounded rectangle from x,y with width w and height h and corner radius r */
    private fun rect(x: Float, y: Float, w: Float, h: Float, r: Float) =
        "M${x+r},$y h${w-2*r} a$r,$r 0 0 1 $r,$r v${h-2*r} a$r,$r 0 0 1 -$r,$r h${-(w-2*r)} a$r,$r 0 0 1 -$r,-$r v${-(h-2*r)} a$r,$r 0 0 1 $r,-$r z"
    /**
     * Each string becomes its own path in one 24-unit viewport, so an icon can mix helper output
     * with literal path data.
     */
    private fun line(name: String, vararg paths: String): ImageVector {
        val b = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        for (p in paths) {
            b.addPath(
                pathData = PathParser().parsePathString(p).toNodes(),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 1.8f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
        return b.build()
    }

    /**
     * rect(4f, 5f, 16f, 16f, 2f) starts at 6.0,5.0 and draws 12-unit straight edges between four
     * radius-2 clockwise corners.
     */
    val jobs = line("jobs", rect(4f, 5f, 16f, 16f, 2f), "M8 3v4m8-4v4M4 11h16m-12 4h2m4 0h2m-8 3h2")
    val office = line("office", "M21 11.5a8.5 8.5 0 0 1-8.5 8.5H4l-2 2v-9.5A8.5 8.5 0 0 1 10.5 4H13a8 8 0 0 1 8 7.5Z", "M7 10h10M7 14h6")
    val tools = line("tools", "m14 7 3 3m-8 4-6 6m13-17a6 6 0 0 0-7 8L3 17a2.8 2.8 0 0 0 4 4l6-6a6 6 0 0 0 8-7l-4 4-5-5 4-4Z")
    val arrow = line("arrow", "M5 12h14m-5-5 5 5-5 5")
    val close = line("close", "M6 6l12 12M18 6 6 18")
    val chevron = line("chevron", "m9 5 7 7-7 7")
    val back = line("back", "m14 5-7 7 7 7")
    val check = line("check", "m5 12 4 4L20 5")
    val clock = line("clock", circle(12f, 12f, 9f), "M12 6v6l4 2")
    val pin = line("pin", "M19 10c0 5-7 11-7 11S5 15 5 10a7 7 0 1 1 14 0Z", circle(12f, 10f, 2f))
    val book = line("book", "M3 4h6c2 0 3 1 3 2v15c0-2-2-3-4-3H3V4Zm18 0h-6c-2 0-3 1-3 2m9-2v14h-5c-2 0-4 1-4 3")
    val photo = line("photo", "M3 7h4l2-3h6l2 3h4v13H3V7Z", circle(12f, 13f, 4f))
    val file = line("file", "M5 3h9l5 5v13H5V3Z", "M14 3v6h5M8 13h8m-8 4h6")
    val send = line("send", "m3 3 18 9-18 9 3-9-3-9Zm3 9h15")
    val calculator = line("calc", rect(5f, 2f, 14f, 20f, 2f), "M8 6h8M8 11h1m6 0h1m-8 4h1m6 0h1m-8 4h1m6 0h1")
    val search = line("search", circle(10f, 10f, 6f), "m15 15 5 5")
    val plus = line("plus", "M12 5v14M5 12h14")
    val money = line("money", rect(3f, 6f, 18f, 12f, 2f), circle(12f, 12f, 2.5f), "M7 9.5v5m10-5v5")
    val offline = line("offline", "M3 3 21 21M8 6a14 14 0 0 1 13 4M3 10a14 14 0 0 1 2-2m3 6a7 7 0 0 1 8-1m-4 5h.01")
    val external = line("ext", "M14 4h6v6M20 4l-9 9M18 14v6H4V6h6")
    val phone = line("phone", "M5 4h4l2 5-2.5 1.5a11 11 0 0 0 5 5L15 13l5 2v4a2 2 0 0 1-2 2A16 16 0 0 1 3 6a2 2 0 0 1 2-2")

    // Filled marks: fills are baked in, so these don't tint. Paths are added in
    // paint order, back to front.

    private fun add(ink: Color, b: ImageVector.Builder, d: String, fill: Color?, stroke: Color? = ink, width: Float = 3.5f, cap: StrokeCap = StrokeCap.Butt) =
        b.addPath(
            pathData = PathParser().parsePathString(d).toNodes(),
            fill = fill?.let { SolidColor(it) },
            stroke = stroke?.let { SolidColor(it) },
            strokeLineWidth = width,
            strokeLineCap = cap,
            strokeLineJoin = StrokeJoin.Round,
        )

    /** Beaver mascot on a 120x120 grid. */
    val beaver by lazy {
        // In add, ink is also the default stroke. A null fill gives an outline only, and a null
        // stroke gives a fill only; strokes are 3.5 units wide with butt caps unless the call says
        // otherwise.
        val ink = Color(0xFF2B1A10)
        // Drawn at 120dp on a 120-unit grid, five times the size of the line icons.
        val b = ImageVector.Builder("beaver", 120.dp, 120.dp, 120f, 120f)
        fun ellipse(cx: Float, cy: Float, rx: Float, ry: Float) =
            "M${cx - rx},$cy a$rx,$ry 0 1,0 ${2 * rx},0 a$rx,$ry 0 1,0 ${-2 * rx},0 z"
        val fur = Color(0xFF9A5B34)
        // Ears, head and muzzle
        add(ink, b, ellipse(29f, 54f, 11f, 11f), fur)
        add(ink, b, ellipse(91f, 54f, 11f, 11f), fur)
        // The head is painted after the ears and covers their inner halves. The ear centres at
        // 29,55 and 91,55 lie inside the head ellipse, so the inner-ear spots must come after the
        // head.
        add(ink, b, ellipse(60f, 72f, 38f, 36f), fur)
        add(ink, b, ellipse(60f, 87f, 21f, 15f), Color(0xFFECD0AD))
        add(ink, b, ellipse(29f, 55f, 4.5f, 4.5f), Color(0xFF6E3D20), null)
        add(ink, b, ellipse(91f, 55f, 4.5f, 4.5f), Color(0xFF6E3D20), null)
        // Cheeks
        add(ink, b, ellipse(35f, 81f, 5.5f, 5.5f), Color(0x8CE88F6A), null)
        add(ink, b, ellipse(85f, 81f, 5.5f, 5.5f), Color(0x8CE88F6A), null)
        // Nose, mouth and teeth
        add(ink, b, ellipse(60f, 77f, 8f, 5.5f), ink, null)
        // A quadratic curve from 51,88 to 69,88, bowed downward by its control point at 60,94,
        // with round caps and no fill.
        add(ink, b, "M51 88 Q60 94 69 88", null, ink, 3f, StrokeCap.Round)
        // The tooth block spans x 53.5 to 66.5 and y 90 to 102, with 2-unit corners; the next path
        // splits it at x 60.
        add(ink, b, "M55.5 90 h9 a2 2 0 0 1 2 2 v8 a2 2 0 0 1 -2 2 h-9 a2 2 0 0 1 -2 -2 v-8 a2 2 0 0 1 2 -2 z", Color.White, ink, 3f)
        add(ink, b, "M60 90v12", null, ink, 2.5f)
        // Hard hat with brim, ridge and highlight
        add(ink, b, "M26 50 C26 22 44 11 60 11 C76 11 94 22 94 50 Z", Color(0xFFFFC531))
        add(ink, b, "M22.5 45 h75 a5.5 5.5 0 0 1 0 11 h-75 a5.5 5.5 0 0 1 0 -11 z", Color(0xFFFFC531))
        add(ink, b, "M60 13 V45", null)
        add(ink, b, "M38 24 Q44 17 52 15", null, Color(0xB3FFFFFF), 3f, StrokeCap.Round)
        // Eyes with highlights
        add(ink, b, ellipse(46f, 66f, 5f, 5f), ink, null)
        add(ink, b, ellipse(74f, 66f, 5f, 5f), ink, null)
        add(ink, b, ellipse(47.6f, 64.4f, 1.7f, 1.7f), Color.White, null)
        add(ink, b, ellipse(75.6f, 64.4f, 1.7f, 1.7f), Color.White, null)
        b.build()
    }
}
