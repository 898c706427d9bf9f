package com.example.lernappk.ui.components

import com.example.lernappk.data.user.Rank

/** Daten die im LevelUpDialog angezeigt werden */
data class LevelUpData(
  val level: Int,
  val rankUp: Boolean,
  val rank: Rank,
)
