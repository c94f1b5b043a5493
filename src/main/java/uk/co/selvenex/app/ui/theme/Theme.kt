/*
 * Builds the app's Material 3 theme from Tokens colours, the Outfit and plexMono font families,
 * and a type scale. SelveNexTheme wraps content so that MaterialTheme.typography and colorScheme
 * inside it resolve to these values. For example, bodySmall in LiveOffice becomes 13sp Outfit at
 * weight 500 with an 18sp line height.
 */
package uk.co.selvenex.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import uk.co.selvenex.app.R

// One variable font file, pinned to the requested weight.
private fun outfit(weight: Int): Font = Font(
    R.font.outfit,
    weight = FontWeight(weight),
    variationSettings = FontVariation.Settings(FontVariation.weight(weight)),
)

/**
 * Five entries from the same variable font file, one per weight from 400 to 800. The type scale
 * below names only 500 to 800.
 */
val Outfit: FontFamily = FontFamily(outfit(400), outfit(500), outfit(600), outfit(700), outfit(800))

/**
 * Two static files, one per weight. Compose's font matching serves any other requested weight from
 * the closer of these two.
 */
val plexMono: FontFamily = FontFamily(
    Font(R.font.plexmono_medium, FontWeight.Medium),
    Font(R.font.plexmono_semibold, FontWeight.SemiBold),
)

/**
 * Styles not set here keep Material 3 defaults. The negative letter spacing tightens the large
 * headings, for example by 1.25sp on 36sp displaySmall.
 */
private val type = Typography(
    displaySmall = TextStyle(
        fontSize = 36.sp,
        fontWeight = FontWeight(800),
        fontFamily = Outfit,
        letterSpacing = (-1.25).sp,
        lineHeight = 40.sp,
    ),
    headlineMedium = TextStyle(
        fontSize = 28.sp,
        fontWeight = FontWeight(800),
        fontFamily = Outfit,
        letterSpacing = (-0.6).sp,
        lineHeight = 32.sp,
    ),
    titleLarge = TextStyle(
        fontSize = 22.sp,
        fontWeight = FontWeight(800),
        fontFamily = Outfit,
        letterSpacing = (-0.45).sp,
    ),
    titleMedium = TextStyle(
        fontSize = 17.sp,
        fontWeight = FontWeight(700),
        fontFamily = Outfit,
    ),
    titleSmall = TextStyle(
        fontSize = 15.sp,
        fontWeight = FontWeight(700),
        fontFamily = Outfit,
    ),
    bodyLarge = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight(500),
        fontFamily = Outfit,
        lineHeight = 23.sp,
    ),
    bodyMedium = TextStyle(
        fontSize = 15.sp,
        fontWeight = FontWeight(500),
        fontFamily = Outfit,
        lineHeight = 21.sp,
    ),
    bodySmall = TextStyle(
        fontSize = 13.sp,
        fontWeight = FontWeight(500),
        fontFamily = Outfit,
        lineHeight = 18.sp,
    ),
    labelLarge = TextStyle(
        fontSize = 15.sp,
        fontWeight = FontWeight(700),
        fontFamily = Outfit,
    ),
    labelMedium = TextStyle(
        fontSize = 13.sp,
        fontWeight = FontWeight(600),
        fontFamily = Outfit,
    ),
    labelSmall = TextStyle(
        fontSize = 11.sp,
        fontWeight = FontWeight(700),
        fontFamily = Outfit,
        letterSpacing = 1.2.sp,
    ),
)

@Composable
fun SelveNexTheme(content: @Composable () -> Unit) {
    // Only these colour slots are set. Every other slot keeps the lightColorScheme default.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Tokens.accent,
            onPrimary = Color.White,
            primaryContainer = Tokens.lime,
            onPrimaryContainer = Tokens.ink,
            secondary = Tokens.hero,
            onSecondary = Color.White,
            background = Tokens.canvas,
            onBackground = Tokens.ink,
            surface = Tokens.paper,
            onSurface = Tokens.ink,
            onSurfaceVariant = Tokens.muted,
            error = Tokens.danger,
            outline = Tokens.line,
        ),
        typography = type,
        content = content,
    )
}
