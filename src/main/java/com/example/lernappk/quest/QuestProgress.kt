/*
 * Holds one quest's display progress: capped count, completion flag and percent.
 */
package com.example.lernappk.quest

data class QuestProgress(val q: Quest, val cur: Int, val done: Boolean, val pct: Int)
