/*
 * Holds one answered-question record as read back from storage; every field has a default, and the
 * repository's load fallbacks match these defaults.
 */
package com.example.lernappk.quiz

data class AnsweredQuestion(
    val question: String = "",
    val answers: List<String> = emptyList(),
    val correctAnswer: Int = 0,
    val course: String = "",
    val profession: String = "",
    val year: Int = 1,
    val wasCorrect: Boolean = false,
    val mode: String = "quiz",
    val timestamp: Long = 0L,
    val userAnswer: String? = null
)
