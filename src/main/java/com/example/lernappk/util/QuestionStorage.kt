package com.example.lernappk.util

import com.example.lernappk.data.model.Question

/** Hält die geladenen Fragen im Arbeitsspeicher. */
object QuestionStorage {
    /**
     * Shared mutable state, empty until assigned; each assignment replaces the whole list.
     */
    var questions: List<Question> = emptyList()
}
