package com.example.lernappk.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.example.lernappk.data.model.Question
import com.example.lernappk.ui.theme.DarkBackground
import com.example.lernappk.ui.theme.ErrorRed
import com.example.lernappk.ui.theme.PrimaryYellow
import com.example.lernappk.ui.theme.SuccessGreen
import com.example.lernappk.ui.theme.TextWhite
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Picking a URL stores it and closes the search dialog in one step.
 */
fun onImageUrlSelected(
    selectedImageUrl: MutableState<String>,
    showImageSearchDialog: MutableState<Boolean>,
    url: String,
) {
    selectedImageUrl.value = url
    showImageSearchDialog.value = false
}

/**
 * Dismissing only closes the dialog, so any earlier selection stays in place.
 */
fun onImageDialogDismissed(showImageSearchDialog: MutableState<Boolean>) {
    showImageSearchDialog.value = false
}

/**
 * Same pattern as the image picker, but for the separate preview URL and dialog.
 */
fun onPreviewUrlSelected(
    previewImageUrl: MutableState<String>,
    showPreviewSearchDialog: MutableState<Boolean>,
    url: String,
) {
    previewImageUrl.value = url
    showPreviewSearchDialog.value = false
}

fun onPreviewDialogDismissed(showPreviewSearchDialog: MutableState<Boolean>) {
    showPreviewSearchDialog.value = false
}

fun onEditDialogDismissed(editingQuestion: MutableState<Pair<String, Question>?>) {
    editingQuestion.value = null
}

@Composable
internal fun QuestionTitle(question: Question) {
    Text(
        question.question,
        color = TextWhite,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
    )
}

@Composable
internal fun QuestionDetails(question: Question) {
    // Scrolls so the 160 dp image and all four answer cards stay reachable when the height is
    // limited.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        // An empty imageUrl skips both the image and its spacer, so no blank gap is left.
        if (question.imageUrl.isNotEmpty()) {
            AsyncImage(
                model = question.imageUrl,
                contentDescription = "Bild Vorschau",
                modifier = Modifier.fillMaxWidth().height(160.dp),
                contentScale = ContentScale.Fit,
            )
            Spacer(Modifier.height(12.dp))
        }
        // Always four slots, A to D: answers beyond index 3 are never shown, and a correctAnswer
        // outside 0..3 highlights no card.
        listOf("A", "B", "C", "D").forEachIndexed { i, l ->
            val ok = i == question.correctAnswer
            Card(
                Modifier.fillMaxWidth().padding(vertical = 3.dp),
                shape = RoundedCornerShape(8.dp),
                colors = CardDefaults.cardColors(
                    if (ok) SuccessGreen else DarkBackground,
                ),
            ) {
                Row(
                    Modifier.padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "$l. ",
                        color = if (ok) Color.White else PrimaryYellow,
                        fontWeight = FontWeight.Bold,
                    )
                    // Missing answers are shown as empty text
                    Text(
                        if (i in question.answers.indices) {
                            question.answers[i]
                        } else {
                            ""
                        },
                        color = if (ok) Color.White else TextWhite,
                        fontSize = 13.sp,
                    )
                }
            }
        }
    }
}

@Composable
internal fun QuestionActions(
    id: String,
    question: Question,
    db: FirebaseFirestore,
    editingQuestion: MutableState<Pair<String, Question>?>,
    showEditDialog: MutableState<Boolean>,
    showDeleteDialog: MutableState<String?>,
) {
    Row(verticalAlignment = Alignment.Top) {
        // Keyed on id and question so the click handler is rebuilt when either changes and never
        // edits a question captured earlier.
        Button(
            onClick = remember(id, question) {
                { onEditClick(id, question, editingQuestion, showEditDialog) }
            },
            colors = ButtonDefaults.buttonColors(PrimaryYellow),
        ) { Text("Bearbeiten", color = DarkBackground, fontSize = 10.sp) }
        Spacer(Modifier.width(8.dp))
        // Rebuilt only when db or id change. The state holders are taken from the first
        // composition with that key.
        Button(
            onClick = remember(db, id) {
                { onDeleteClick(db, id, showDeleteDialog, editingQuestion) }
            },
            colors = ButtonDefaults.buttonColors(ErrorRed),
        ) { Text("Löschen", color = Color.White, fontSize = 12.sp) }
    }
}
