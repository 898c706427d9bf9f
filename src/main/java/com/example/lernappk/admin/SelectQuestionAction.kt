/*
 * Click handler for a question card that stores the document id and question as a pair in
 * selectedQuestion, replacing any earlier selection.
 */
package com.example.lernappk.admin

import androidx.compose.runtime.MutableState
import com.example.lernappk.data.model.Question

internal class SelectQuestionAction(
    private val docId: String,
    private val question: Question,
    private val selectedQuestion: MutableState<Pair<String, Question>?>,
) : Function0<Unit> {
    override fun invoke() {
        selectedQuestion.value = docId to question
    }
}
