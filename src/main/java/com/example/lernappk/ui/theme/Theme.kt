/*
 * Builds the app's Material 3 theme. LernAppTheme picks the dark or light scheme from the
 * controller's isDark state and sets the surface alpha from AppearanceState.tileAlpha. It shrinks
 * all text through a reduced LocalDensity font scale and exposes the controller via
 * LocalThemeController. The typography is the default Material scale multiplied by FONT_SCALE,
 * built once when the file's top-level values initialise.
 */
package com.example.lernappk.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.isUnspecified

/**
 * Multiplies every size and line height in AppTypography; at 1.0 the default Material sizes stay
 * unchanged.
 */
private const val FONT_SCALE = 1.0f        // <1 = kleiner, >1 = größer (0.9 ≈ 90 %)

/* --- Farbschemata --------------------------------------------------------- */
private val LightColors = lightColorScheme(
    primary = teal, onPrimary = Color.White,
    secondary = tealLight,
    background = lightBackground, onBackground = lightText,
    surface = lightCard, onSurface = lightText
)
private val DarkColors = darkColorScheme(
    primary = teal, onPrimary = Color.White,
    secondary = tealLight,
    background = darkBackgroundT, onBackground = darkTextT,
    surface = darkCardT, onSurface = darkTextT
)

/* --- Haupt-Theme ---------------------------------------------------------- */
@Composable
fun LernAppTheme(
    content: @Composable () -> Unit
) {
    val context = LocalContext.current
    // remember keeps one controller across recompositions instead of building a new one from the
    // context each time.
    val controller = remember { ThemeController(context) }
    // The delegated state read makes this theme recompose whenever the dark flag changes.
    val dark by controller.isDark

    // Transparenz-Slider für Surfaces
    val tileAlpha by AppearanceState.tileAlpha

    // Basisschema wählen
    val baseScheme = if (dark) DarkColors else LightColors

    // **Nur** die Surface-Transparenz anpassen – keine Farbänderungen
    val scheme = baseScheme.copy(
        surface = baseScheme.surface.copy(alpha = tileAlpha)
    )

    // Globale Schrift-Skalierung
    val density = LocalDensity.current
    // Keeps the pixel density but cuts 5 percent off the user's font scale, e.g. a system scale of
    // 1.2 becomes 1.14, so sp text shrinks while dp sizes stay put.
    val scaledDensity = Density(
        density = density.density,
        fontScale = density.fontScale * 0.95f
    )

    // The density override reaches everything inside, including MaterialTheme and its content.
    CompositionLocalProvider(
        LocalThemeController provides controller,
        LocalDensity provides scaledDensity
    ) {
        MaterialTheme(
            colorScheme = scheme,        // <- mit angepasster Surface-Transparenz
            typography = AppTypography,
            content = content
        )
    }
}


/* --- Kleinere Typografie --------------------------------------------------- */
private fun scaled(style: TextStyle, f: Float) = style.copy(
    fontSize = style.fontSize.scaled(f),
    lineHeight = style.lineHeight.scaled(f)
)
/**
 * Unspecified units pass through untouched; e.g. 16.sp with f 0.9 gives 14.4.sp.
 */
private fun TextUnit.scaled(f: Float) = if (isUnspecified) this else this * f
private fun smallerTypography(factor: Float): Typography =
    Typography().let {
        // Rebuilds all fifteen default styles scaled, keeping each style's other attributes.
        Typography(
            displayLarge = scaled(it.displayLarge, factor),
            displayMedium = scaled(it.displayMedium, factor),
            displaySmall = scaled(it.displaySmall, factor),
            headlineLarge = scaled(it.headlineLarge, factor),
            headlineMedium = scaled(it.headlineMedium, factor),
            headlineSmall = scaled(it.headlineSmall, factor),
            titleLarge = scaled(it.titleLarge, factor),
            titleMedium = scaled(it.titleMedium, factor),
            titleSmall = scaled(it.titleSmall, factor),
            bodyLarge = scaled(it.bodyLarge, factor),
            bodyMedium = scaled(it.bodyMedium, factor),
            bodySmall = scaled(it.bodySmall, factor),
            labelLarge = scaled(it.labelLarge, factor),
            labelMedium = scaled(it.labelMedium, factor),
            labelSmall = scaled(it.labelSmall, factor)
        )
    }


/**
 * Defaults to null, so readers outside LernAppTheme get null rather than a controller.
 */
val LocalThemeController = compositionLocalOf<ThemeController?> { null }

private val AppTypography = smallerTypography(FONT_SCALE)
