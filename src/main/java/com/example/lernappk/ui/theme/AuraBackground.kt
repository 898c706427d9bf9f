/*
 * Builds the screen background as a modifier. auraBannerLayer reads the theme, aura, art and
 * banner states and paints an optional image over the gradient that auraBrush makes. Because those
 * states are Compose state, any composable using this modifier recomposes when one of them
 * changes.
 */
package com.example.lernappk.ui.theme

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.ContentScale
import coil.compose.rememberAsyncImagePainter

/**
 * Aura-Verlauf plus optionales Hintergrund-Bild als Modifier.
 */
@Composable
fun auraBannerLayer(bg: Color): Modifier {
    // Without a theme controller in composition, the dark look is assumed.
    val isDark = LocalThemeController.current?.isDark?.value ?: true
    // Deckkraft aus AppearanceState; im Hellmodus gedaempft.
    val intensity = if (isDark) AppearanceState.auraOpacity.value else AppearanceState.auraOpacity.value * 0.18f

    var out: Modifier = Modifier.background(auraBrush(AuraState.colors, bg, intensity))

    // Hintergrund-Bild (Banner-Item) als Layer darueber.
    // ArtBgState ERSETZT dieses Bild, statt es zu schichten.
    val artActive = !ArtBgState.url.isNullOrBlank()
    // An art URL takes precedence, and the banner URL is used only when the art URL is null or
    // blank.
    val url = if (artActive) ArtBgState.url else BannerState.url
    val op = AppearanceState.bannerOpacity.value
    // With zero banner opacity, the image is never loaded.
    if (!url.isNullOrBlank() && op > 0f) {
        val painter = rememberAsyncImagePainter(url)
        // art-Bild: zentriert + gecroppt; Banner-Item: oben.
        out = out.paint(
            painter,
            alignment = if (artActive) Alignment.Center else Alignment.TopCenter,
            contentScale = ContentScale.Crop,
            alpha = op
        )
    }
    return out
}

private fun parseHexColor(s: String): Color {
    return try { Color(AndroidColor.parseColor(s)) } catch (_: Throwable) { Color(0xFF0B1320) }
}

/**
 * [intensity] 0..1 steuert, wie SICHTBAR der Aura-Verlauf ist.
 * 1 = volle Aura, 0 = kein Verlauf (reine Hintergrundfarbe).
 */
fun auraBrush(colors: List<String>?, bg: Color, intensity: Float = 1f): Brush {
    val n = colors?.size ?: 0
    if (colors == null || n == 0 || intensity <= 0f) return SolidColor(bg)
    // bgS is the extra pull toward bg. For example, intensity 0.25 gives a bgS of 0.75, so each
    // stop moves three quarters further toward bg after the fixed 0.58, 0.70 or 0.84 blend.
    val bgS = 1f - intensity.coerceIn(0f, 1f)
    val c1 = lerp(parseHexColor(colors[0]), bg, 0.58f).let { lerp(it, bg, bgS) }
    val c2 = lerp(parseHexColor(if (n > 1) colors[1] else colors[0]), bg, 0.70f).let { lerp(it, bg, bgS) }
    // With fewer than three colours, the last available one is reused, so a single colour feeds
    // all three stops.
    val c3 = lerp(parseHexColor(if (n > 2) colors[2] else (if (n > 1) colors[1] else colors[0])), bg, 0.84f).let { lerp(it, bg, bgS) }
    val c4 = lerp(c3, bg, 0.55f)
    return Brush.verticalGradient(
        *arrayOf(
            0.0f to c1,
            0.16f to c2,
            0.38f to c3,
            0.66f to c4,
            1.0f to bg
        )
    )
}
