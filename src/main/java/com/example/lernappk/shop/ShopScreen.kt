package com.example.lernappk.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ─── Helpers ───────────────────────────────────────────────────────────────────

private fun hex(s: String?): Color = try {
    // parseColor throws on null-free but malformed strings, so both a null and any unparsable
    // value end up with the same fallback color.
    Color(android.graphics.Color.parseColor(s ?: "#16d6b8"))
} catch (e: Exception) { Color(0xFF16D6B8) }

/**
 * The default locale decides the grouping character; only a comma is swapped, so in a
 * comma-grouping locale 1234567 becomes "1’234’567".
 */
private fun nf(n: Long): String = String.format("%,d", n).replace(',', '’')

// Unknown sort keys keep the original order.
private fun sortShopItems(items: List<ShopItem>, sortBy: String): List<ShopItem> = when (sortBy) {
    "preisAuf" -> items.sortedBy { it.price }
    "preisAb"  -> items.sortedByDescending { it.price }
    "neu"      -> items.sortedByDescending { it.since }
    "raritaet" -> items.sortedByDescending { ShopCatalog.RARITY_ORDER.indexOf(it.rarity) }
    else       -> items
}

@Composable
private fun FilterPill(label: String, on: Boolean, accent: Color, dot: Color? = null, onClick: () -> Unit) {
    // Clip precedes background and clickable so fill and touch ripple stay inside the rounded
    // shape; padding comes last so it lies inside the clickable area.
    Row(
        Modifier
            .clip(RoundedCornerShape(9.dp))
            .background(Color(0xFF0E1622))
            .border(1.dp, if (on) accent else Color.White.copy(alpha = 0.12f), RoundedCornerShape(9.dp))
            .clickable { onClick() }
            .padding(horizontal = 11.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (dot != null) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(dot))
            Spacer(Modifier.width(6.dp))
        }
        // Pills with a dot skip the check mark; border and text color alone show the active state.
        Text(
            (if (on && dot == null) "✓ " else "") + label,
            color = if (on) accent else Color(0xFF8AA0B4),
            fontSize = 11.5.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
private fun ShopBadge(text: String, bg: Color, fg: Color, modifier: Modifier) {
    Box(
        modifier
            .clip(RoundedCornerShape(20.dp))
            .background(bg)
            .padding(horizontal = 7.dp, vertical = 3.dp)
    ) {
        Text(text, color = fg, fontSize = 9.sp, fontWeight = FontWeight.Black)
    }
}
