/*
 * Lays out the inside of one question card as a row, with the question text on the left and edit
 * and delete icon buttons on the right. Each button only writes to a shared MutableState, and
 * whatever reads that state reacts to it. Edit stores the document id with its question in
 * editQuestion. Delete stores only the id in deleteConfirm.
 */
package com.example.lernappk.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.lernappk.data.model.Question
import com.example.lernappk.ui.theme.TextWhite

internal class ManageQuestionsCardContent(
    private val question: Question,
    private val docId: String,
    private val editQuestion: MutableState<Pair<String, Question>?>,
    private val deleteConfirm: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            val textColor = TextWhite
            // weight(1f) lets the text fill the width the two buttons leave, and maxLines = 2
            // keeps long questions from making the card taller.
            Text(
                text = question.question,
                modifier = Modifier.weight(1.0f),
                color = textColor,
                maxLines = 2,
                fontSize = 14.sp
            )
            // Keyed on both id and question, so a changed question gets a new handler that carries
            // the current text.
            val onEdit = remember(docId, question) {
                EditQuestionAction(docId, question, editQuestion)
            }
            IconButton(onClick = onEdit) {
                Icon(Icons.Default.Edit, contentDescription = null)
            }
            // Deletion needs only the id, so this handler is keyed on docId alone.
            val onDelete = remember(docId) {
                DeleteConfirmAction(docId, deleteConfirm)
            }
            IconButton(onClick = onDelete) {
                Icon(Icons.Default.Delete, contentDescription = null)
            }
        }
    }
}
