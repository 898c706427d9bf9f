package com.example.lernappk.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Action button of a shop tile: busy, owned (equip), locked by level, or purchasable.
@Composable
private fun ShopButton(
    item: ShopItem, price: Int, owned: Boolean, isOn: Boolean, locked: Boolean,
    canAfford: Boolean, busy: Boolean, teal: Color, dim: Color,
    onBuy: () -> Unit, onEquip: () -> Unit,
) {
    // One shape serves both clip and border, so outlines follow the same rounded corners.
    val tileShape = RoundedCornerShape(11.dp)
    val modifier = Modifier
        .fillMaxWidth()
        .clip(tileShape)
    // Order matters: busy wins over everything, and an owned item never shows the level lock or a
    // price, even if its minLevel is still above the player's level.
    when {
        // No clickable while busy, so repeated taps cannot trigger a second buy or equip.
        busy -> Box(
            modifier.background(Color(0xFF172331)).padding(vertical = 9.dp),
            contentAlignment = Alignment.Center
        ) { Text("…", color = dim) }

        // Clickable even when already equipped, so onEquip can fire for the item that is on.
        owned -> {
            Box(
                modifier
                    .then(
                        if (isOn) Modifier.border(1.dp, teal, tileShape)
                        else Modifier.background(teal)
                    )
                    .clickable(onClick = onEquip)
                    .padding(vertical = 9.dp),
                contentAlignment = Alignment.Center
            ) {
                // Dark text sits on the teal fill; teal text sits on the outlined, equipped state.
                Text(
                    if (isOn) "Ausgerüstet ✓" else "Anlegen",
                    color = if (isOn) teal else Color(0xFF04221D), fontSize = 13.sp,
                    fontWeight = FontWeight.ExtraBold
                )
            }
        }

        // No clickable here, so a locked item can never reach onBuy.
        locked -> Box(
            modifier
                .background(Color(0xFF172331))
                .border(1.dp, Color.White.copy(alpha = 0.12f), tileShape)
                .padding(vertical = 9.dp),
            contentAlignment = Alignment.Center
        ) {
            Text("Level ${item.minLevel}", color = dim, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
        }

        else -> Box(
            modifier
                .then(
                    if (canAfford) Modifier.background(Brush.linearGradient(listOf(Color(0xFF16D6B8), Color(0xFF0C9488))))
                    else Modifier
                        .background(Color(0xFF172331))
                        .border(1.dp, Color.White.copy(alpha = 0.12f), tileShape)
                )
                .clickable(enabled = canAfford, onClick = onBuy)
                .padding(vertical = 9.dp),
            contentAlignment = Alignment.Center
        ) {
            // When the price is reduced, the original price is shown struck through before it.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(13.dp)
                        .clip(CircleShape)
                        .background(Color(0xFFF3C969))
                )
                Spacer(Modifier.width(4.dp))
                // The struck-through base price appears only when price is below item.price; for
                // example, 400 against 500 shows 500 struck and then 400, while an equal or higher
                // price shows just one figure.
                if (price < item.price) {
                    Text(
                        nf(item.price.toLong()),
                        color = (if (canAfford) Color(0xFF04221D) else dim).copy(alpha = 0.6f),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        textDecoration = TextDecoration.LineThrough
                    )
                    Spacer(Modifier.width(4.dp))
                }
                Text(
                    nf(price.toLong()), color = if (canAfford) Color(0xFF04221D) else dim,
                    fontSize = 13.sp, fontWeight = FontWeight.ExtraBold
                )
            }
        }
    }
}
