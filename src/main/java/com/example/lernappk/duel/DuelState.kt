/*
 * Snapshot of one duel between creator and joiner: course, question list, current index, and each
 * side's score, XP, answer and answer time.
 */
package com.example.lernappk.duel

/**
 * Every field has a default, so it builds with no arguments.
 */
data class DuelState(
    val duelId: String = "",
    val creatorId: String = "",
    val joinerId: String = "",
    val status: String = "waiting",
    val profession: String = "",
    val year: Int = 0,
    val course: String = "",
    val questions: List<String> = emptyList(),
    val currentQuestion: Int = 0,
    val creatorScore: Int = 0,
    val joinerScore: Int = 0,
    val creatorXp: Double = 0.0,
    val joinerXp: Double = 0.0,
    val creatorAnswer: Int = ANSWER_NONE,
    val joinerAnswer: Int = ANSWER_NONE,
    val creatorAnswerTime: Long = 0L,
    val joinerAnswerTime: Long = 0L,
    val timePerQuestion: Int = 30,
    val winner: String = ""
)
