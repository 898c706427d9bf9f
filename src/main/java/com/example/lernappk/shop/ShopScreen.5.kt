package com.example.lernappk.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

// Draws the art panel of a shop item; the visual is picked by the item's category.
@Composable
private fun ItemArt(item: ShopItem) {
    // Any category not listed falls through to the else branch, which shows the quoted name.
    when (item.cat) {
        "banner" -> Box(
            modifier = Modifier
                .size(58.dp, 84.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(hex(item.color)),
            contentAlignment = Alignment.Center,
        ) {
            // An image wins over the emblem; with both null or blank the banner shows only its
            // colour fill.
            if (!item.img.isNullOrBlank()) {
                AsyncImage(
                    model = ShopCatalog.artUrl(item.img),
                    contentDescription = item.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else if (!item.emblem.isNullOrBlank()) {
                // The !! holds because this branch is only reached when emblem is non-blank.
                Text(item.emblem!!, fontSize = 26.sp)
            }
        }
        "rahmen" -> Box(
            modifier = Modifier
                .size(72.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xFF0E1722))
                .border(3.dp, hex(item.color), RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.Center,
        ) { Text("", fontSize = 30.sp) }
        "aura" -> {
            // The gradient runs through every entry of colors in order; the box has no content,
            // only the fill.
            Box(
                Modifier.fillMaxWidth().height(62.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(
                        Brush.linearGradient(
                            colors = item.colors.map { hex(it) },
                        )
                    ),
            )
        }
        "kunst" -> AsyncImage(
            model = ShopCatalog.artUrl(item.img ?: ""),
            contentDescription = item.name,
            modifier = Modifier
                .fillMaxWidth()
                .height(130.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xFF0A0F1C)),
            contentScale = ContentScale.Crop,
        )
        "pokal" -> {
            // Pokal-Bild mit Rarity-farbigem Schimmer dahinter
            val glow = hex(ShopCatalog.RARITY[item.rarity]?.second ?: "#f3c969")
            Box(modifier = Modifier.size(78.dp), contentAlignment = Alignment.Center) {
                // The glow is pinned to the top of the 78 dp box, not centred, so it sits behind
                // the upper part of the image. Alpha 0.14 keeps it a faint tint of the rarity
                // colour, or of "#f3c969" when the rarity has no entry.
                Box(
                    Modifier
                        .size(64.dp)
                        .align(Alignment.TopCenter)
                        .clip(CircleShape)
                        .background(glow.copy(alpha = 0.14f)),
                )
                // Drawn after the glow box so it sits on top. Fit keeps the whole trophy visible
                // in a 72 dp square, larger than the 64 dp glow circle.
                AsyncImage(
                    model = ShopCatalog.artUrl(ShopCatalog.pokalImg(item)),
                    contentDescription = item.name,
                    modifier = Modifier.size(72.dp),
                    contentScale = ContentScale.Fit,
                )
            }
        }
        else -> Box(
            modifier = Modifier.fillMaxWidth().height(46.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFF172331)),
            contentAlignment = Alignment.Center,
        ) {
            // The name sits in low and high quotation marks and takes the item's colour.
            Text(
                "„${item.name}\"",
                color = hex(item.color),
                fontSize = 16.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }
    }
}
