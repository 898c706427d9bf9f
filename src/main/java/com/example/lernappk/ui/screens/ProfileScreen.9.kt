package com.example.lernappk.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage
import com.example.lernappk.shop.ShopCatalog
import com.example.lernappk.ui.components.UserAvatar

@Composable
private fun ColumnScope.LeaderboardRowCard(
    entry: LeaderboardEntry,
    primary: Color,
    scheme: ColorScheme,
    rankLabel: String,
    mutedColor: Color
) {
    // Blank ids are skipped before the catalog lookup. Without a catalog match the row shows the
    // level instead of a title.
    val titelItem = entry.equipped["titel"]
        ?.takeIf { it.isNotBlank() }?.let { ShopCatalog.byId(it) }
    val auraItem = entry.equipped["aura"]
        ?.takeIf { it.isNotBlank() }?.let { ShopCatalog.byId(it) }
    // A non-blank first showcase entry wins over the equipped "pokal". A blank one falls back to
    // the equipped item, so an empty showcase slot never hides it.
    val showItem = entry.pokalShowcase.firstOrNull()
        ?.takeIf { it.isNotBlank() }
        ?: entry.equipped["pokal"]
        ?.takeIf { it.isNotBlank() }
    val showItemDef = showItem?.let { ShopCatalog.byId(it) }
    Box(modifier = Modifier.fillMaxWidth()) {
        // Aura-Hintergrund als horizontaler Verlauf
        if (auraItem != null && auraItem.colors.isNotEmpty()) {
            // matchParentSize takes the Row's size without affecting measurement. It is declared
            // first, so it draws behind the content. Only the first aura color is used, at 18%
            // alpha, fading to transparent.
            Box(modifier = Modifier
                .matchParentSize()
                .background(Brush.horizontalGradient(listOf(
                    parseCol(this@LeaderboardRowCard, primary, auraItem.colors[0]).copy(alpha = 0.18f),
                    androidx.compose.ui.graphics.Color.Transparent
                )))
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Linke Seite: Rang + Avatar + Name + Level + Titel
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The fixed 32 dp width keeps avatars aligned across rows, whatever the length of
                // the rank label.
                Text(
                    rankLabel,
                    fontSize = 18.sp,
                    color = if (entry.isCurrentUser) primary else scheme.onSurface,
                    modifier = Modifier.width(32.dp)
                )
                Spacer(Modifier.width(6.dp))
                // A missing frame or aura is passed as an empty string rather than null.
                UserAvatar(name = entry.name, photoUrl = entry.photoUrl,
                    frame = entry.equipped["rahmen"] ?: "",
                    aura = entry.equipped["aura"] ?: "",
                    size = 36.dp)
                Spacer(Modifier.width(10.dp))
                Column(verticalArrangement = Arrangement.Top) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Online-Punkt: grün bei Aktivität in den letzten 90 s
                        val isOnline = entry.lastActive > 0 && (System.currentTimeMillis() - entry.lastActive) < 90_000L
                        Box(modifier = Modifier.size(9.dp).clip(CircleShape)
                            .background(if (isOnline) androidx.compose.ui.graphics.Color(0xFF37D67A)
                                        else androidx.compose.ui.graphics.Color(0xFFFF5D6C)))
                        Spacer(Modifier.width(6.dp))
                        Text(
                            if (entry.isCurrentUser) "${entry.name} (Du)" else entry.name,
                            fontSize = 15.sp,
                            fontWeight = if (entry.isCurrentUser) FontWeight.Bold else FontWeight.Normal,
                            color = if (entry.isCurrentUser) primary else scheme.onSurface
                        )
                    }
                    if (titelItem != null) {
                        Text("„${titelItem.name}\"",
                            fontSize = 12.sp, fontWeight = FontWeight.Bold,
                            color = parseCol(this@LeaderboardRowCard, primary, titelItem.color))
                    } else {
                        Text("Level ${entry.level}", fontSize = 12.sp, color = mutedColor)
                    }
                }
            }

            // Rechte Seite: Showcase-Pokal + XP
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The trophy icon and its spacer appear only when the catalog resolves the id.
                // Otherwise the XP text sits at the edge.
                if (showItemDef != null) {
                    AsyncImage(
                        model = ShopCatalog.artUrl(ShopCatalog.pokalImg(showItemDef)),
                        contentDescription = showItemDef.name,
                        modifier = Modifier.size(22.dp)
                    )
                    Spacer(Modifier.width(8.dp))
                }
                Text(
                    "${entry.xp} XP",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    color = if (entry.isCurrentUser) primary else mutedColor
                )
            }
        }
    }
}
