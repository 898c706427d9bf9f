/*
 * Click handler that writes a document id paired with its question into shared state, marking that
 * question for editing.
 */
package com.example.lernappk.admin

import androidx.compose.runtime.MutableState
import com.example.lernappk.data.model.Question

internal class EditQuestionAction(
    private val docId: String,
    private val question: Question,
    private val editQuestion: MutableState<Pair<String, Question>?>,
) : Function0<Unit> {
    override fun invoke() {
        editQuestion.value = docId to question
    }
}
