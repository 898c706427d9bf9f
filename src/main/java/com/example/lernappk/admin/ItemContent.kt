/*
 * Draws one row of a lazy question list as a full-width rounded card. Clicking the card writes the
 * row's id and question into selectedQuestion. Its inner content wires the edit and delete buttons
 * to the other two states.
 */
package com.example.lernappk.admin

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.lernappk.data.model.Question
import com.example.lernappk.ui.theme.CardColor

class ItemContent(
    private val items: List<Pair<String, Question>>,
    private val selectedQuestion: MutableState<Pair<String, Question>?>,
    private val editQuestion: MutableState<Pair<String, Question>?>,
    private val deleteConfirm: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must be within items; each entry pairs a document id with its question.
        val (qId, question) = this.items[index]
        // Keyed on id and question, so the handler is reused across recompositions until the row's
        // data changes.
        val onClick = remember(qId, question) {
            SelectQuestionAction(qId, question, selectedQuestion)
        }
        Card(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(
                containerColor = CardColor
            )
        ) {
            // Passes the Card's ColumnScope on, so the row is drawn inside the card.
            ManageQuestionsCardContent(question, qId, editQuestion, deleteConfirm).invoke(this)
        }
    }
}
