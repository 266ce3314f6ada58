/*
 * Defines a fixed green, gold and ivory palette, builds light and dark Material 3 colour schemes
 * from it, and wraps content in MaterialTheme with the light scheme and default typography.
 */
package pk.brinozo.ui.shcba

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * These shades are top-level and public, so composables can reference them directly as well as
 * through the scheme roles below.
 */
val ShcbaGreen = Color(0xFF075B3A)
val ShcbaGreenDark = Color(0xFF043823)
val ShcbaGreenSoft = Color(0xFFE6F1EB)
val ShcbaGold = Color(0xFFC9A227)
val ShcbaGoldSoft = Color(0xFFF4EBCB)
val ShcbaIvory = Color(0xFFF8F7F2)
val ShcbaInk = Color(0xFF14221B)
val ShcbaMuted = Color(0xFF66756D)
val ShcbaDanger = Color(0xFFB3261E)

private val LightColors = lightColorScheme(
    primary = ShcbaGreen,
    onPrimary = Color.White,
    primaryContainer = ShcbaGreenSoft,
    onPrimaryContainer = ShcbaGreenDark,
    secondary = ShcbaGold,
    onSecondary = ShcbaGreenDark,
    secondaryContainer = ShcbaGoldSoft,
    onSecondaryContainer = ShcbaGreenDark,
    background = ShcbaIvory,
    onBackground = ShcbaInk,
    surface = Color.White,
    onSurface = ShcbaInk,
    surfaceVariant = Color(0xFFF0F3F0),
    onSurfaceVariant = ShcbaMuted,
    error = ShcbaDanger,
)

/**
 * Sets only six roles; every other dark role keeps the darkColorScheme default.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF76D7A8),
    onPrimary = ShcbaGreenDark,
    secondary = Color(0xFFE4C95A),
    background = Color(0xFF07150E),
    surface = Color(0xFF0D2117),
    onSurface = Color(0xFFF3F7F4),
)

@Composable
fun ShcbaTheme(content: @Composable () -> Unit) {
    // Passes LightColors every time, so every screen wrapped in this theme takes its colours from
    // the light scheme.
    MaterialTheme(colorScheme = LightColors, typography = Typography(), content = content)
}
