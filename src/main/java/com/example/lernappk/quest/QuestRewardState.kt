/*
 * Holds quests awaiting reward display in Compose-observable state; pop drops the oldest and does
 * nothing when empty.
 */
package com.example.lernappk.quest

import androidx.compose.runtime.mutableStateListOf

// Snapshot-State-Warteschlange für Quest-Belohnungen
object QuestRewardState {
    val queue = mutableStateListOf<Quest>()
    fun pop() { if (queue.isNotEmpty()) queue.removeAt(0) }
}
