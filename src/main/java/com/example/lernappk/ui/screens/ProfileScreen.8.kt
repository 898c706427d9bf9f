package com.example.lernappk.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ProfileNavCard(
    icon: String,
    title: String,
    subtitle: String,
    accentColor: Color? = null,
    subtitleColor: Color? = null,
    trailing: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    val accent = accentColor ?: scheme.primary
    val defaultSub = scheme.onBackground.copy(alpha = 0.5f)
    val modifier = Modifier.fillMaxWidth()
    val shape = RoundedCornerShape(18.dp)
    val shadow = 4.dp
    val colors = CardDefaults.cardColors(containerColor = scheme.surface)
    Card(
        onClick = onClick,
        modifier = modifier,
        shape = shape,
        elevation = CardDefaults.cardElevation(defaultElevation = shadow),
        colors = colors,
    ) {
        val p16 = 16.dp
        val rowMod = Modifier.fillMaxWidth().padding(p16)
        val rowArr = Arrangement.SpaceBetween
        val rowAlign = Alignment.CenterVertically
        val titleWeight = FontWeight.Bold
        val titleSize = 15.sp
        val subSize = 12.sp
        val arrowSize = 18.sp
        Row(rowMod, rowArr, rowAlign) {
            // weight(1f) lets this group take all width left over after the trailing slot, so long
            // text shrinks here and never pushes the arrow or trailing content off the card.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Thin accent bar on the left edge
                Box(
                    modifier = Modifier
                        .size(3.dp, 42.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(accent),
                )
                Spacer(Modifier.width(14.dp))
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(title, color = scheme.onSurface, fontSize = titleSize, fontWeight = titleWeight)
                    // Bold weight is tied to subtitleColor: a caller that passes a colour gets an
                    // emphasised subtitle, while the default is a muted 50%-alpha normal-weight
                    // line.
                    Text(subtitle, color = subtitleColor ?: defaultSub, fontSize = subSize, fontWeight = if (subtitleColor != null) FontWeight.Bold else FontWeight.Normal)
                }
            }
            // A trailing composable replaces the default arrow entirely; the two are never shown
            // together.
            if (trailing != null) trailing()
            else Text("→", color = accent, fontSize = arrowSize)
        }
    }
}

// ─────────────────────────────────────────────────────────────
// LEADERBOARD ROW
// ─────────────────────────────────────────────────────────────

@Composable
fun LeaderboardRow(entry: LeaderboardEntry, rankEmoji: String, onClick: () -> Unit = {}) {
    val scheme = MaterialTheme.colorScheme
    val teal = com.example.lernappk.ui.theme.teal
    val mutedC = scheme.onBackground.copy(alpha = 0.55f)
    val hlBg = teal.copy(alpha = 0.12f)
    val shape2 = RoundedCornerShape(14.dp)
    // Padding comes before clickable and border, so the 4dp vertical gap between rows is neither
    // clickable nor outlined. The border reuses shape2 so the outline follows the card's rounded
    // corners.
    val mod = Modifier.fillMaxWidth().padding(vertical = 4.dp)
        .clickable { onClick() }
        .then(
            if (entry.isCurrentUser) Modifier.border(1.5.dp, teal, shape2)
            else Modifier
        )
    // The current user's row gets both the teal border and a 12%-alpha teal fill.
    val cardColor = if (entry.isCurrentUser) hlBg else scheme.surface
    Card(modifier = mod, shape = shape2, colors = CardDefaults.cardColors(containerColor = cardColor)) {
        // Passes the card's ColumnScope so the content can use column-scoped modifiers.
        LeaderboardRowContent(entry, teal, scheme, rankEmoji, mutedC, this)
    }
}
