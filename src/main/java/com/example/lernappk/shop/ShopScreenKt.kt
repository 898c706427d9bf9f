/*
 * Private Compose building blocks for a shop screen: round toggles, category tiles, a per-item
 * action button, badges, item previews chosen by category, and two full-screen overlays, one for
 * an unlocked purchase and one for a failed one. ShopButton reduces an item's equipped, owned,
 * locked and affordable flags to one label, colour pair and optional callback, and accepts taps
 * only when that callback exists and no request is busy. The celebration overlay starts its shake,
 * shine sweep and particle burst once when it enters composition, and removes the burst before
 * handing control back through onContinue. Two public helpers pass shop state straight to
 * Fairness.
 */
package com.example.lernappk.shop

import android.graphics.Color as AndroidColor
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.lernappk.event.EventManager
import kotlinx.coroutines.launch

/** Alleiniger Teilnehmer für “nur bei B-/A-Bucket?” */
fun shopIsEventParticipant(s: ShopState): Boolean = Fairness.isEventParticipant(s)
/**
 * Passes the state to Fairness.bucketOrNull and returns its result unchanged, null included.
 */
fun shopBucketOrNull(s: ShopState): Bucket? = Fairness.bucketOrNull(s)

/**
 * android.graphics.Color.parseColor takes "#RRGGBB" or "#AARRGGBB" and throws
 * IllegalArgumentException on any other string; the packed ARGB Int is then wrapped as a Compose
 * Color.
 */
private fun hex(s: String): Color = Color(AndroidColor.parseColor(s))

@Composable
private fun ShopToggle(
    modifier: Modifier,
    icon: ImageVector,
    selected: Boolean,
    selBg: Color,
    teal: Color,
    barBorder: Color,
    dim: Color,
    onClick: () -> Unit,
) {
    // The selected flag switches background, border colour and icon tint together. The clip comes
    // first, so the background, the border and the click ripple all stay inside the circle.
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(if (selected) selBg else Color.Transparent)
            .border(
                1.dp,
                if (selected) teal.copy(alpha = 0.9f) else barBorder,
                CircleShape
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The icon has a null content description, so it is decorative only.
        Icon(icon, null, Modifier.size(14.dp), tint = if (selected) teal else dim)
    }
}

@Composable
private fun ShopCategoryTile(
    modifier: Modifier,
    emoji: String,
    label: String,
    ownedTxt: String,
    accent: Color,
    surf: Color,
    onClick: () -> Unit,
) {
    // The clip sits before the background and clickable, so the accent strip and the ripple follow
    // the 14dp rounded corners.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(surf)
            .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(14.dp))
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // This 2dp accent bar sits outside the padded inner column, so it runs edge to edge across
        // the top of the tile.
        Box(
            Modifier
                .fillMaxWidth()
                .height(2.dp)
                .background(accent)
        )
        Column(
            Modifier.padding(9.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(emoji, fontSize = 20.sp, lineHeight = 22.sp)
            Spacer(Modifier.height(4.dp))
            // The label is held to a single ellipsized line, so a long name does not stretch the
            // tile.
            Text(
                label,
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(1.dp))
            Text(ownedTxt, color = accent, fontSize = 10.sp)
        }
    }
}

@Composable
private fun ShopButton(
    item: ShopItem,
    effPrice: Int,
    owned: Boolean,
    eq: Boolean,
    locked: Boolean,
    canAfford: Boolean,
    busy: Boolean,
    teal: Color,
    dim: Color,
    onBuy: () -> Unit,
    onEquip: () -> Unit,
) {
    // The order of the branches sets the priority. For example, an owned item that is also locked
    // shows ANLEGEN and calls onEquip. An item that is not owned, not locked and not affordable
    // shows its effective price and gets no action. The destructuring works because Quad is a data
    // class.
    val (txt, bg, fg, action) = when {
        eq -> Quad("✓ ANGELEGT", Color.Transparent, teal, null)
        owned -> Quad("ANLEGEN", teal, Color(0xFF0B0B1D), onEquip)
        locked -> Quad("GESPERRT", Color(0xFF121833), dim, null)
        canAfford -> Quad("KAUFEN", teal, Color(0xFF0B0B1D), onBuy)
        else -> Quad("${effPrice} 🪙", Color.Transparent, dim, null)
    }
    // The context is read here because the click lambda is not a composable scope and cannot read
    // LocalContext itself.
    val ctx = LocalContext.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(bg)
            .then(
                if (!eq) Modifier.border(
                    1.dp,
                    if (action != null) Color.Transparent else Color.White.copy(alpha = 0.15f),
                    RoundedCornerShape(10.dp)
                ) else Modifier
            )
            .clickable(enabled = action != null && !busy) {
                Haptics.tap(ctx); action?.invoke()
            }
            .padding(8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            txt,
            color = fg,
            fontSize = 10.sp,
            fontWeight = FontWeight.Black,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
private fun ShopBadge(label: String, bg: Color, fg: Color, modifier: Modifier) {
    // The caller's modifier is applied before the clip and background, so any positioning it
    // carries affects the whole pill.
    Box(
        modifier
            .clip(RoundedCornerShape(20.dp))
            .background(bg)
            .padding(horizontal = 7.dp, vertical = 2.dp)
    ) {
        Text(label, color = fg, fontSize = 8.sp, fontWeight = FontWeight.Black)
    }
}

@Composable
private fun ItemArt(item: ShopItem) {
    // Previews are chosen by the category string. Any category not listed falls back to a cat
    // emoji.
    when (item.cat) {
        "aura" -> androidx.compose.foundation.Image(
            painter = painterResource(auraAssetRes(item.id)),
            contentDescription = null,
            modifier = Modifier.size(96.dp)
        )
        "avatar" -> Text(cosmeticEmoji(item.id), fontSize = 38.sp)
        "frame" -> Box(Modifier.size(96.dp), contentAlignment = Alignment.Center) {
            // Rahmen-Vorschau mit Katzen-Silhouette
            val frameV = remember(item.cat, item.id) { item.cosmeticValue() }
            // The cosmetic value is remembered per category and id, so it is recomputed only when
            // the item changes. A "neon:" prefix turns on neon mode, while the full string is
            // still passed as the colour.
            com.example.lernappk.cosmetics.AvatarFrameView(
                frameId = item.cosmeticId(),
                neon = frameV.startsWith("neon:"),
                niceColor = frameV,
                size = 72.dp
            ) { PreviewAvatar(48.dp) }
        }
        "name" -> Text("Flee", fontSize = 22.sp, fontWeight = FontWeight.Black,
            color = Color(0xFFE2E8F0),
            modifier = Modifier.cosmeticName(item.cosmeticValue()))
        "theme" -> Text("Uni", fontSize = 22.sp, fontWeight = FontWeight.Black,
            color = Color(0xFFE2E8F0),
            modifier = Modifier.previewTheme(item.cosmeticValue()))
        "classic" -> ClassicThumb(item.id)
        else -> Text("🐱", fontSize = 32.sp)
    }
}

/** Mini-Vorschau des Klassik-Frames (Indigo/Mint/Gewitter/Gold). */
@Composable
private fun ClassicThumb(id: String) {
    val c1: Color
    val c2: Color
    val bg: Color
    // Each branch assigns all three vals, which Kotlin's definite-assignment rule requires. Every
    // id not listed, including the indigo default, gets the purple/pink pair.
    when (id) {
        "cls_mint"     -> { c1 = Color(0xFF2DD4BF); c2 = Color(0xFF14B8A6); bg = Color(0xFF122736) }
        "cls_thunder"  -> { c1 = Color(0xFFCBD5E1); c2 = Color(0xFFFACC15); bg = Color(0xFF1E2235) }
        "cls_royal"    -> { c1 = Color(0xFFF59E0B); c2 = Color(0xFFB45309); bg = Color(0xFF2B220E) }
        else           -> { c1 = Color(0xFF8B5CF6); c2 = Color(0xFFEC4899); bg = Color(0xFF1B1340) }
    }
    // The sweep gradient runs c1→c2→c1, so both ends of the ring meet in the same colour and there
    // is no visible seam.
    Box(
        Modifier
            .size(76.dp)
            .clip(CircleShape)
            .background(bg)
            .border(3.dp, Brush.sweepGradient(listOf(c1, c2, c1)), CircleShape),
        contentAlignment = Alignment.Center
    ) { Text("Flee", fontSize = 13.sp, fontWeight = FontWeight.Black, color = Color(0xFFE2E8F0)) }
}

/**
 * A small four-field holder that lets ShopButton return label, background, foreground and action
 * from a single when expression.
 */
private data class Quad<A, B, C, D>(val a: A, val b: B, val c: C, val d: D)

@Composable
private fun PurchaseCelebrationOverlay(name: String, onContinue: () -> Unit) {
    val scope = rememberCoroutineScope()
    var fireShake by remember { mutableStateOf(false) }
    val shakeX = remember { Animatable(0f) }
    val shineX = remember { Animatable(-400f) }

    /**
     * With a Unit key this runs once for each time the overlay enters composition. The four shake
     * steps start at 0, 75, 150 and 225 ms and each lasts 75 ms linear, moving to 0, 0.2, -0.2 and
     * 0. Each new animateTo cancels the one still running on the same Animatable, so the card ends
     * centred after about 300 ms.
     */
    LaunchedEffect(Unit) {
        // Shake und Shine
        listOf(0f, 0.2f, -0.2f, 0f).forEachIndexed { i, j ->
            launch {
                kotlinx.coroutines.delay(i * 75L)
                shakeX.animateTo(j, tween(75, easing = LinearEasing))
            }
        }
        // The shine runs in parallel with the shake, sweeping from -400 to 900 px in 900 ms.
        launch {
            shineX.animateTo(900f, tween(900, easing = FastOutLinearInEasing))
        }
        // The launches do not suspend this block, so the particles switch on at once rather than
        // after the animations finish.
        fireShake = true // Partikel starten
    }

    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.62f)),
        contentAlignment = Alignment.Center
    ) {
        if (fireShake) {
            com.example.lernappk.rewards.ParticleBurst(
                modifier = Modifier.fillMaxSize(),
                preset = com.example.lernappk.rewards.BurstPreset.STREAK
            )
        }
        // The offset comes before the shadow and background, so the whole card, shadow included,
        // moves with the shake.
        Column(
            Modifier
                .padding(26.dp)
                .offset(x = shakeX.value.dp)
                .shadow(24.dp, RoundedCornerShape(22.dp))
                .clip(RoundedCornerShape(22.dp))
                .background(Color(0xFF0F1230))
                .border(
                    1.5.dp,
                    Color(0xFF22D3EE),
                    RoundedCornerShape(22.dp)
                )
                .padding(horizontal = 30.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("🛍️", fontSize = 44.sp)
            Spacer(Modifier.height(4.dp))
            Text(
                "FREISCHALTUNG!",
                color = Color(0xFF22D3EE),
                fontSize = 11.sp,
                fontWeight = FontWeight.Black
            )
            Spacer(Modifier.height(6.dp))
            // This clip keeps the shine band from painting past the rounded edges of the name box.
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
            ) {
                Text(
                    name,
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Black
                )
                // matchParentSize makes this layer cover exactly the name text without changing
                // the box's measured size. The band is 60% of the width wide and starts at shineX.
                // Since shineX is read inside drawBehind, each animation frame only redraws and
                // does not recompose.
                Box(
                    Modifier
                        .matchParentSize()
                        .drawBehind {
                            drawRect(
                                brush = Brush.horizontalGradient(
                                    listOf(
                                        Color.Transparent,
                                        Color.White.copy(alpha = 0.7f),
                                        Color.Transparent
                                    ),
                                    startX = shineX.value,
                                    endX = shineX.value + size.width * 0.6f
                                )
                            )
                        }
                )
            }
            Spacer(Modifier.height(12.dp))
            // The burst is removed before control passes back, so it does not keep running while
            // the caller reacts.
            GlowButton(
                text = "Yippie!",
                onClick = {
                    fireShake = false; onContinue()
                },
                accent = Color(0xFF22D3EE),
                modifier = Modifier.width(160.dp)
            )
        }
    }
}

@Composable
private fun ErrorOverlay(onDismiss: () -> Unit) {
    // This uses the same 62% black scrim as the celebration. The card can only be closed through
    // its button, which calls onDismiss.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.62f)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            Modifier
                .padding(26.dp)
                .shadow(16.dp, RoundedCornerShape(18.dp))
                .clip(RoundedCornerShape(18.dp))
                .background(Color(0xFF0F1230))
                .border(
                    1.5.dp,
                    Color(0xFFEF4444),
                    RoundedCornerShape(18.dp)
                )
                .padding(horizontal = 30.dp, vertical = 22.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("⚠", fontSize = 40.sp)
            Spacer(Modifier.height(2.dp))
            Text(
                "KAUF NICHT ANGEKOMMEN",
                color = Color(0xFFF87171),
                fontSize = 11.sp,
                fontWeight = FontWeight.Black
            )
            Spacer(Modifier.height(4.dp))
            Text(
                "Im Backend passiert nichts.",
                color = Color(0xFFE2E8F0),
                fontSize = 13.sp
            )
            Spacer(Modifier.height(2.dp))
            Text(
                "Kein Geld wurde abgebucht.",
                color = Color(0xFF9AA0C8),
                fontSize = 11.sp
            )
            Spacer(Modifier.height(12.dp))
            GlowButton(
                text = "Verstanden",
                onClick = onDismiss,
                accent = Color(0xFFEF4444),
                modifier = Modifier.width(160.dp)
            )
        }
    }
}
