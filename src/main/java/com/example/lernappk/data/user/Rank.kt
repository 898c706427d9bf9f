package com.example.lernappk.data.user

import androidx.compose.ui.graphics.Color

/** Ein Rang: gilt von [minLevel] bis [maxLevel] (einschliesslich); [minXp] = XP bei [minLevel]. */
data class Rank(
    val name: String,
    val colorHex: Long,
    val iconName: String,
    val tier: Int,
    val minLevel: Int,
    val maxLevel: Int,
) {
    val color: Color get() = Color(colorHex)
    val minXp: Int get() = LevelSystem.totalXpForLevel(minLevel)

    fun displayName(): String = name
}
