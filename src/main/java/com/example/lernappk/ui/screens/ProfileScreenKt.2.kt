package com.example.lernappk.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.lernappk.data.user.RankSystem
import com.example.lernappk.ui.navigation.Routes
import com.example.lernappk.ui.theme.ThemeController

// Parst einen Hex-Farbwert; bei ungültiger Eingabe wird der Standardwert geliefert.
private fun parseColOrDefault(androidx: LazyItemScope, default: Color, hex: String): Color =
    runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrDefault(default)

/** Setzen das jeweilige `MutableState<Boolean>`-Flag auf true. */
private fun enableFlagAOnClick(target: MutableState<Boolean>) = enableFlagA(target, true)
private fun enableFlagBOnClick(target: MutableState<Boolean>) = enableFlagB(target, true)
private fun enableFlagCOnClick(target: MutableState<Boolean>) = enableFlagC(target, true)

@Composable
internal fun ProfileEditIcon(color: Color) {
    Icon(
        imageVector = Icons.Default.Edit,
        contentDescription = "Profil bearbeiten",
        tint = color,
    )
}

/**
 * A missing controller makes this a no-op, so the switch can still render without a theme source.
 */
private fun toggleTheme(controller: ThemeController?) {
    controller?.toggle()
}

/** Zeigt das Theme, zu dem der Umschalter wechselt. */
@Composable
private fun RowScope.ThemeLabel(controller: ThemeController?, textPriMuted: Color) {
    // Only an explicit isDark of false counts as light; a null controller or unset state shows
    // "Hell", the same label as dark mode.
    val isLight = controller?.isDark?.value == false
    Text(text = if (isLight) "Dunkel" else "Hell", color = textPriMuted, fontSize = 13.sp)
}

/** Rang-Karte; ein Klick öffnet die Rang-Ansicht. */
@Composable
internal fun rankItem(
    androidx: LazyItemScope,
    controller: NavHostController,
    scheme: ColorScheme,
    lvl: MutableState<Int>,
    prestLabel: Color,
    xpVal: Float,
    xpGoal: Color,
    prestIdx: Int,
    prestColor: Int,
    colWhite: MutableState<Boolean>,
    colBlack: MutableState<Boolean>,
) {
    // Both lookups read lvl.value during composition, so a level change recomposes the card with
    // rank and prestige kept in step.
    val rank = RankSystem.rankForLevel(lvl.value)
    val prestige = RankSystem.prestigeForLevel(lvl.value)
    // The whole card, not only its content, is the click target for opening the rank route.
    Card(
        modifier = Modifier.fillMaxWidth().clickable { controller.navigate(Routes.Rank.route) },
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = scheme.surface),
        content = { rankCardContent(prestLabel, xpVal, xpGoal, scheme, prestIdx, prestColor, lvl, rank, prestige, colWhite, colBlack) },
    )
    // The 24 dp gap belongs to this item, so it always follows the card.
    Spacer(Modifier.height(24.dp))
}
