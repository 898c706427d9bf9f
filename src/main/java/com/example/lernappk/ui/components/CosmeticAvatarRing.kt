package com.example.lernappk.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.example.lernappk.shop.ShopCatalog
import com.example.lernappk.ui.theme.teal
import com.example.lernappk.ui.theme.tealLight

/**
 * Verlauf des Avatar-Rings aus dem ausgerüsteten Rahmen (Shop-Kategorie „rahmen“); ohne Rahmen
 * oder bei unbekannter/ungültiger Farbe der Teal-Standardring.
 */
@Composable
fun rememberCosmeticRingGradient(rahmenId: String): Brush = remember(rahmenId) {
    val hex = rahmenId.takeIf { it.isNotBlank() }?.let { ShopCatalog.byId(it) }?.color
    val c = hex?.let { runCatching { Color(android.graphics.Color.parseColor(it)) }.getOrNull() }
    if (c == null) Brush.sweepGradient(listOf(teal, tealLight, teal))
    else Brush.sweepGradient(listOf(c, c.copy(alpha = 0.45f), c))
}

/** Runder Avatar mit Ring: der Inhalt liegt um [ringWidth] eingerückt im Kreis der Grösse [size]. */
@Composable
fun CosmeticAvatarRing(
    ringGradient: Brush,
    size: Dp,
    ringWidth: Dp,
    content: @Composable () -> Unit
) {
    Box(
        modifier = Modifier.size(size).border(ringWidth, ringGradient, CircleShape).padding(ringWidth),
        contentAlignment = Alignment.Center
    ) { content() }
}
