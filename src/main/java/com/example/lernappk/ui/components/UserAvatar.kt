package com.example.lernappk.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.lernappk.shop.ShopCatalog
import com.example.lernappk.ui.theme.teal

// Parses a color string, falling back to a fixed color when it can't be parsed.
private fun hex(s: String): Color = runCatching {
    // parseColor throws on input like "#12"; runCatching turns that into the fallback color.
    Color(android.graphics.Color.parseColor(s))
}.getOrDefault(Color(0xFF16D6B8))

/**
 * Renders a user's avatar. If [photoUrl] is set, the uploaded photo is shown; otherwise falls
 * back to a teal rounded square with the user's initials ("?" when [name] is blank).
 *
 * [frame] and [aura] are optional shop-item ids. The frame draws a colored ring around the
 * avatar; the aura draws a gradient glow behind it. Unknown ids and blank strings are ignored.
 */
@Composable
fun UserAvatar(
    name: String,
    photoUrl: String?,
    size: Dp = 44.dp,
    modifier: Modifier = Modifier,
    frame: String? = null,
    aura: String? = null,
) {
    // Corner radius scales with size: 44.dp gives about 11.44.dp.
    val corner = RoundedCornerShape(size * 0.26f)
    val frameColor = frame?.takeIf { it.isNotBlank() }?.let { ShopCatalog.byId(it) }?.color?.let { hex(it) }
    // An aura whose color list is empty counts as none, so no glow padding appears.
    val auraColors = aura?.takeIf { it.isNotBlank() }?.let { ShopCatalog.byId(it) }
        ?.takeIf { it.colors.isNotEmpty() }?.colors?.map { hex(it) }
    // The outer box grows by 6.dp only when an aura is drawn: 44.dp becomes 50.dp.
    val glowPad = if (auraColors != null) 6.dp else 0.dp
    val outer = size + glowPad
    // Frame and aura are drawn around the unchanged photo/initials.
    Box(modifier = modifier.size(outer), contentAlignment = Alignment.Center) {
        // Drawn first so the avatar sits on top; the radius is 4.dp larger to suit the bigger box.
        if (auraColors != null) {
            Box(
                modifier = Modifier
                    .size(outer)
                    .clip(RoundedCornerShape(size * 0.26f + 4.dp))
                    .background(Brush.linearGradient(auraColors)),
            )
        }
        val base = Modifier.size(size).clip(corner)
        // The border comes after clip, so the ring draws inside the avatar bounds instead of
        // enlarging it.
        val ring = if (frameColor != null) base.border(3.dp, frameColor, corner) else base
        if (!photoUrl.isNullOrBlank()) {
            AsyncImage(
                model = photoUrl,
                contentDescription = null,
                modifier = ring,
                contentScale = ContentScale.Crop,
            )
        } else {
            // This takes the first two characters, not word initials: "anna lee" shows "AN".
            val initials = name.trim().take(2).uppercase().ifEmpty { "?" }
            Box(
                modifier = ring.background(teal),
                contentAlignment = Alignment.Center,
            ) {
                // Font size tracks avatar size: 44.dp gives about 15sp.
                Text(
                    text = initials,
                    color = Color(0xFF06201D),
                    fontWeight = FontWeight.Bold,
                    fontSize = (size.value * 0.34f).sp,
                )
            }
        }
    }
}
