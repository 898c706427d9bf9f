/*
 * Passes one question list between callers. start stores it and sets active; consume returns it
 * once and clears both, so later calls get an empty list.
 */
package com.example.lernappk.quiz

import com.example.lernappk.data.model.Question

object TrainingSession {
    var questions: List<Question> = emptyList()
    var active = false
    var retryMode = true

    fun start(qs: List<Question>, retry: Boolean = true) {
        questions = qs; active = true; retryMode = retry
    }

    fun consume(): List<Question> {
        val qs = questions
        active = false
        questions = emptyList()
        return qs
    }
}
