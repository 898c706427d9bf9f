package com.example.lernappk.data.model

/**
 * Ein Quiz-Ergebnis.
 */
data class QuizResult(
    val id: String = "",
    val course: String = "",
    val profession: String = "",
    val score: Int = 0,
    val totalQuestions: Int = 0,
    val percentage: Int = 0,
    val wrongQuestions: List<Question> = emptyList(),
    val timestamp: Long = 0L
)
