/*
 * Holds a fixed palette as read-only Compose Color properties on one object, each built from a
 * 0xAARRGGBB literal whose leading FF makes it fully opaque; callers read the shared values by
 * name, and none of them changes at runtime.
 */
package uk.co.selvenex.app.ui.theme

import androidx.compose.ui.graphics.Color

// Colour tokens.
object Tokens {
    val canvas     = Color(0xFFF1F0E9)
    val paper      = Color(0xFFFBFAF5)
    val soft       = Color(0xFFE8E7DE)
    val line       = Color(0xFFD9DBD2)
    val line2      = Color(0xFFE4E4DC)
    val ink        = Color(0xFF16201E)
    val muted      = Color(0xFF5B6862)
    val accent     = Color(0xFF2C4A38)
    val accentInk  = Color(0xFF1F3729)
    val accentSoft = Color(0xFFEEF4DC)
    val hero       = Color(0xFF1B2B23)
    val heroMuted  = Color(0xFFC9D3CD)
    // Dark rail colours.
    val strip      = Color(0xFF16201E)
    /**
     * Same value as heroMuted, as strip matches ink; editing one token leaves its twin unchanged.
     */
    val railText   = Color(0xFFC9D3CD)
    val railFaint  = Color(0xFF9FB0A7)
    val lime       = Color(0xFFD9FC69)
    val amber      = Color(0xFFF2A93B)
    /**
     * Each status colour comes as a base and a Soft variant set separately, so changing one leaves
     * its partner as it was.
     */
    val positive     = Color(0xFF355B40)
    val positiveSoft = Color(0xFFE4EEDD)
    val warn       = Color(0xFF6D4C0C)
    val warnSoft   = Color(0xFFFDE6BD)
    val danger     = Color(0xFFB23B2C)
    val dangerSoft = Color(0xFFFBE9E6)
}
