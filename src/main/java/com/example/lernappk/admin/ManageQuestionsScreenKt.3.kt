package com.example.lernappk.admin

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.example.lernappk.data.model.Question
import com.example.lernappk.ui.theme.errorRed
import com.example.lernappk.ui.theme.textGray
import com.google.firebase.firestore.FirebaseFirestore

// Delete and dialog callbacks, the confirmation buttons and the list items of the
// question management screen.
//
// Used here, declared elsewhere in this package:
// @Composable fun ManageQuestionsScreen(controller: NavHostController, s: String)
// private fun questionsOf(state: MutableState<List<Pair<String, Question>>>): List<Pair<String, Question>>
// private fun setDeleteDialogVisible(state: MutableState<Boolean>, value: Boolean)
// private fun setAddDialogVisible(state: MutableState<Boolean>, value: Boolean)
// @Composable fun QuestionListItem(pair: Pair<String, Question>, ...)

// Closes the detail dialog and opens the given question for editing.
private fun openEditQuestion(
    docId: String,
    question: Question,
    selectedQuestion: MutableState<Pair<String, Question>?>,
    editingQuestion: MutableState<Pair<String, Question>?>
) {
    // Clears the selection before setting the edit target, so the detail dialog and the editor are
    // never both open.
    setSelectedQuestion(selectedQuestion, null)
    setEditingQuestion(editingQuestion, docId to question)
}

private fun deleteSelectedQuestion(
    firestore: FirebaseFirestore,
    docId: String,
    questions: MutableState<List<Pair<String, Question>>>,
    selectedQuestion: MutableState<Pair<String, Question>?>
) {
    // Starts the Firestore delete without waiting for its result. The row leaves the local list
    // immediately, whether or not the delete succeeds.
    firestore.collection("questions").document(docId).delete()
    // Removes every entry with this docId. An id that is not in the list leaves it unchanged.
    setQuestions(questions, questionsOf(questions).filter { it.first != docId })
    setSelectedQuestion(selectedQuestion, null)
}

@Composable
private fun DismissSelectedButton(selectedQuestion: MutableState<Pair<String, Question>?>) {
    TextButton(onClick = { setSelectedQuestion(selectedQuestion, null) }) {
        Text("Abbrechen")
    }
}

private fun dismissPendingDelete(pendingDeleteId: MutableState<String?>) {
    setPendingDeleteId(pendingDeleteId, null)
}

@Composable
private fun PendingDeleteConfirmButton(
    firestore: FirebaseFirestore,
    docId: String,
    questions: MutableState<List<Pair<String, Question>>>,
    pendingDeleteId: MutableState<String?>
) {
    // Same steps as deleteSelectedQuestion, but this path clears pendingDeleteId instead of the
    // selection.
    Button(
        onClick = {
            firestore.collection("questions").document(docId).delete()
            setQuestions(questions, questionsOf(questions).filter { it.first != docId })
            setPendingDeleteId(pendingDeleteId, null)
        },
        colors = ButtonDefaults.buttonColors(containerColor = errorRed)
    ) {
        Text("Löschen")
    }
}

@Composable
private fun PendingDeleteDismissButton(pendingDeleteId: MutableState<String?>) {
    TextButton(onClick = { setPendingDeleteId(pendingDeleteId, null) }) {
        Text("Abbrechen")
    }
}

private fun dismissDeleteAllDialog(showDeleteDialog: MutableState<Boolean>) {
    setDeleteDialogVisible(showDeleteDialog, false)
}

@Composable
private fun DeleteAllDialogText(
    subjectId: String,
    questions: MutableState<List<Pair<String, Question>>>
) {
    // The count is the size of the loaded list, so it matches what the confirm button will delete.
    Text(
        "Alle ${questionsOf(questions).size} Fragen aus '$subjectId' werden permanent gelöscht!",
        color = textGray
    )
}

@Composable
private fun DeleteAllConfirmButton(
    firestore: FirebaseFirestore,
    questions: MutableState<List<Pair<String, Question>>>,
    showDeleteDialog: MutableState<Boolean>
) {
    // Deletes only the questions currently held in state, one request per document, without
    // waiting for any result. With an empty list, nothing is deleted and the dialog just closes.
    Button(
        onClick = {
            questionsOf(questions).forEach { (docId, _) ->
                firestore.collection("questions").document(docId).delete()
            }
            setQuestions(questions, emptyList())
            setDeleteDialogVisible(showDeleteDialog, false)
        },
        colors = ButtonDefaults.buttonColors(containerColor = errorRed)
    ) {
        Text("Löschen")
    }
}

@Composable
private fun DeleteAllDismissButton(showDeleteDialog: MutableState<Boolean>) {
    TextButton(onClick = { setDeleteDialogVisible(showDeleteDialog, false) }) {
        Text("Abbrechen")
    }
}

private fun navigateBack(controller: NavHostController) {
    controller.popBackStack()
}

private fun openDeleteAllDialog(showDeleteDialog: MutableState<Boolean>) {
    setDeleteDialogVisible(showDeleteDialog, true)
}

// Opens the add screen, prefilled with profession and year of the first loaded question.
private fun navigateToAddQuestion(
    controller: NavHostController,
    subjectId: String,
    questions: MutableState<List<Pair<String, Question>>>
) {
    val first = questionsOf(questions).firstOrNull()?.second
    // A missing or blank profession becomes "-" so the route segment is never empty. For example,
    // an empty list on subject "math" navigates to "add_question/math/-/1".
    val profession = (first?.profession ?: "").ifBlank { "-" }
    // With no loaded question, the year defaults to 1.
    val year = first?.year ?: 1
    controller.navigate("add_question/$subjectId/$profession/$year")
}

private fun hideAddDialog(showAddDialog: MutableState<Boolean>) {
    setAddDialogVisible(showAddDialog, false)
}

private fun onFilterChange(filterText: MutableState<String>, it: String) {
    setFilterText(filterText, it)
}

private fun LazyListScope.questionItems(
    list: List<Pair<String, Question>>,
    state: MutableState<Pair<String, Question>?>,
    state1: MutableState<Pair<String, Question>?>,
    state2: MutableState<String?>
) {
    // Items have no key, so rows are tracked by position.
    items(list) { pair ->
        QuestionListItem(pair, state, state1, state2)
    }
    // Adds 64 dp of empty space after the last question.
    item {
        ManageQuestionsBottomSpacer()
    }
}

@Composable
private fun ManageQuestionsBottomSpacer() {
    Spacer(modifier = Modifier.height(64.dp))
}

private fun setQuestions(
    state: MutableState<List<Pair<String, Question>>>,
    list: List<Pair<String, Question>>
) {
    state.value = list
}

/**
 * Passing null closes the pending-delete confirmation.
 */
fun setPendingDeleteId(state: MutableState<String?>, s: String?) {
    state.value = s
}

/**
 * Passing null closes the detail dialog.
 */
fun setSelectedQuestion(
    state: MutableState<Pair<String, Question>?>,
    pair: Pair<String, Question>?
) {
    state.value = pair
}

fun setEditingQuestion(
    state: MutableState<Pair<String, Question>?>,
    pair: Pair<String, Question>?
) {
    state.value = pair
}

private fun setFilterText(state: MutableState<String>, s: String) {
    state.value = s
}

// Setters for the text fields of the form in ManageQuestionsScreen.
private fun setEditField1(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setEditField2(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setEditField3(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setEditField4(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setEditField5(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setEditField6(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setEditField7(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setEditField8(state: MutableState<String>, s: String) {
    state.value = s
}
