@file:JvmName("DuelRepositoryKt")

package com.example.lernappk.duel

/**
 * Negative sentinels for an answer slot: no choice made versus time ran out.
 */
const val ANSWER_NONE    = -1
const val ANSWER_TIMEOUT = -2

// Linear mapping of a non-negative raw score onto XP, starting at 8
private fun duelXpEarnedMap(raw: Double): Double = maxOf(0.0, raw) * (26.0 / 15.0) + 8.0

/**
 * Rounds, then bounds to 8..60; raw 6 maps to 18.4, giving 18.
 */
private fun duelXpEarnedClamp(value: Double): Int = maxOf(8, minOf(60, Math.round(value).toInt()))

fun duelXpEarned(selfRaw: Double, oppRaw: Double, isWinner: Boolean, isDraw: Boolean, mult: Double): Int {
    val ownXp   = duelXpEarnedClamp((duelXpEarnedMap(selfRaw) + if (isWinner) 6.0 else 0.0) * mult)
    // A loser never earns more than the opponent's winning XP
    val opponentXp = duelXpEarnedClamp((duelXpEarnedMap(oppRaw) + 6.0) * mult)
    // A draw keeps its own XP without the opponent cap.
    return if (isWinner || isDraw) ownXp else minOf(ownXp, opponentXp)
}
