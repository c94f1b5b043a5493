package uk.co.selvenex.app.ui.theme

import androidx.compose.ui.graphics.Color

// Colour tokens.
object Tokens {
    /**
     * Each value is 0xAARRGGBB; the leading FF makes every token fully opaque.
     */
    val Canvas     = Color(0xFFF1F0E9)
    val Paper      = Color(0xFFFBFAF5)
    val Soft       = Color(0xFFE8E7DE)
    val Line       = Color(0xFFD9DBD2)
    val Line2      = Color(0xFFE4E4DC)
    val Ink        = Color(0xFF16201E)
    val Muted      = Color(0xFF5B6862)
    val Accent     = Color(0xFF2C4A38)
    val AccentInk  = Color(0xFF1F3729)
    val AccentSoft = Color(0xFFEEF4DC)
    val Hero       = Color(0xFF1B2B23)
    val HeroMuted  = Color(0xFFC9D3CD)
    // Dark rail colours.
    val Strip      = Color(0xFF16201E)
    /**
     * Same value as HeroMuted, as Strip matches Ink; editing one token leaves its twin unchanged.
     */
    val RailText   = Color(0xFFC9D3CD)
    val RailFaint  = Color(0xFF9FB0A7)
    val Lime       = Color(0xFFD9FC69)
    val Amber      = Color(0xFFF2A93B)
    val Positive     = Color(0xFF355B40)
    val PositiveSoft = Color(0xFFE4EEDD)
    val Warn       = Color(0xFF6D4C0C)
    val WarnSoft   = Color(0xFFFDE6BD)
    val Danger     = Color(0xFFB23B2C)
    val DangerSoft = Color(0xFFFBE9E6)
}
