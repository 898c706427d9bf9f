/*
 * Shows an admin the quiz questions of one course from the Firestore "questions" collection and
 * lets them search, inspect, edit and delete them. The screen loads the course's documents once
 * into a list of (document id, Question) pairs, and the search field or a report focus narrows
 * that list for display. A tapped card fills the selected state and opens a detail dialog, which
 * can hand the question to the editor state or put its id into the pending-delete state. The
 * editor works on draft states and uploads picked images to Firebase Storage, keeping only the
 * download URLs in the drafts. On save it updates the Firestore document and then replaces the
 * entry in the local list. The helper functions below receive the MutableState holders themselves
 * and read or write their values, so the screen and its dialogs share one set of state.
 */
package com.example.lernappk.admin

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import com.example.lernappk.data.model.Question
import com.example.lernappk.ui.navigation.Routes
import com.example.lernappk.ui.theme.CardBorder
import com.example.lernappk.ui.theme.CardColor
import com.example.lernappk.ui.theme.DarkBackground
import com.example.lernappk.ui.theme.ErrorRed
import com.example.lernappk.ui.theme.PrimaryYellow
import com.example.lernappk.ui.theme.SuccessGreen
import com.example.lernappk.ui.theme.TextGray
import com.example.lernappk.ui.theme.TextLight
import com.example.lernappk.ui.theme.TextWhite
import com.example.lernappk.ui.theme.errorRed
import com.example.lernappk.ui.theme.textGray
import com.example.lernappk.util.adminGate
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import java.util.UUID

@Composable
fun ManageQuestionsScreen(navController: NavHostController, courseTitle: String) {
    // When adminGate returns false the composable stops here, so none of the state below is
    // created and nothing else is drawn.
    if(!adminGate(navController)) return

    // The context is only needed to open the picked image's content stream during an upload.
    val context    = LocalContext.current
    // Both getInstance calls return the default app's shared Firestore and Storage objects, so
    // calling them on every recomposition does not create new clients.
    val db         = FirebaseFirestore.getInstance()
    val storage    = FirebaseStorage.getInstance()

    // Holds pairs of (document id, Question) for the current course. Edits and deletes replace or
    // filter entries by the id. The pieces below take the state holders themselves; the screen
    // reads them through delegates.
    val questionsState = remember { mutableStateOf(listOf<Pair<String, Question>>()) }
    // Delegate over questionsState; assigning it replaces the whole list, which is what makes the
    // counter, the filter and the focus effect recompute.
    var questions     by questionsState
    // Starts true so the spinner shows until the first query answers, whether it succeeds or
    // fails.
    var isLoading     by remember { mutableStateOf(true) }
    val pendingDeleteState = remember { mutableStateOf<String?>(null) }
    // Read-only delegate; the screen only clears this through the helpers, which take
    // pendingDeleteState.
    val pendingDeleteId by pendingDeleteState
    val showDeleteAllState = remember { mutableStateOf(false) }
    // Only the delete-all buttons change this value, through openDeleteAllDialog and the dismiss
    // and confirm helpers.
    val showDeleteAllDialog by showDeleteAllState
    // The tapped question, shown in the detail dialog.
    val selectedState = remember { mutableStateOf<Pair<String, Question>?>(null) }
    var selectedQuestion by selectedState
    val editState     = remember { mutableStateOf<Pair<String, Question>?>(null) }
    // A non-null value opens the editor dialog; it is set from the detail dialog, from the report
    // focus, and cleared on save, cancel or dismiss.
    var editQuestion   by editState
    val searchState   = remember { mutableStateOf("") }
    // Read-only delegate; the text field writes through onFilterChange with searchState.
    val searchText    by searchState

    // 🔥 Focus aus der Meldungs-Liste übernehmen: diese eine Frage bearbeiten
    val initialFocus = remember {
        // takeIf turns a blank id or blank text into null, so a blank value never counts as a
        // focus target.
        val id = ReportEditFocus.questionId?.takeIf { it.isNotBlank() }
        val q  = ReportEditFocus.questionText?.takeIf { it.isNotBlank() }
        // The focus values are read and cleared inside remember, so they are taken once per screen
        // instance and a later visit without a new report shows the full list.
        ReportEditFocus.clear()
        // first is the document id, second the question text; either one alone is enough to find
        // the question.
        Pair(id, q)
    }
    // Focus mode is on when either an id or a text arrived; it hides the search field and shows
    // only the matching question.
    var focusActive by remember { mutableStateOf(initialFocus.first != null || initialFocus.second != null) }
    // Makes the focus effect open the editor at most once, so closing the editor does not reopen
    // it when the list changes.
    var focusOpened by remember { mutableStateOf(false) }

    // Keyed on courseTitle, so the one-shot query runs again only when another course is shown;
    // changes made in Firestore by others are not picked up meanwhile.
    LaunchedEffect(courseTitle) {
        db.collection("questions")
            .whereEqualTo("course", courseTitle)
            .get()
            .addOnSuccessListener { snap ->
                questions = snap.map { doc -> doc.id to doc.toObject(Question::class.java) }
                // Loading ends only after the list is assigned, so the empty-course message never
                // flashes before the data arrives.
                isLoading = false
            }
            .addOnFailureListener { isLoading = false }
    }

    // Runs again whenever the list is replaced (load, save, delete) or focus mode changes, because
    // the list may be empty when focus mode starts.
    LaunchedEffect(questions, focusActive) {
        // Waits for a non-empty list; if the course turns out to have no questions, focus mode
        // stays on and the list area shows the empty-course message.
        if (focusActive && !focusOpened && questions.isNotEmpty()) {
            // A match on the id wins when an id was given; otherwise the question text must be
            // equal, so a report with text "Was ist 2+2?" finds only a question with exactly that
            // text.
            val found = questions.find { (id, q) ->
                (initialFocus.first != null && id == initialFocus.first) || q.question == initialFocus.second
            }
            if (found != null) {
                // Opens the editor for the reported question directly, without going through the
                // detail dialog.
                editQuestion = found
                // Set together with editQuestion so that the next run of this effect, caused by a
                // save that replaces the list, does not open the editor again.
                focusOpened  = true
            } else {
                // No match in the loaded course: focus mode is dropped so the normal search and
                // the full list are shown.
                focusActive = false
            }
        }
    }

    // Bearbeiten oder Löschen aus dem Detail-Dialog schliesst ihn.
    LaunchedEffect(editQuestion, pendingDeleteId) {
        if (editQuestion != null || pendingDeleteId != null) selectedQuestion = null
    }

    // 🔥 Dialog Frage bearbeiten
    editQuestion?.let { (qId, question) ->
        val editText               = remember(qId) { mutableStateOf(question.question) }
        // getOrElse pads missing answers with "", so a question with two stored answers shows C
        // and D as empty fields.
        val editAnswer1            = remember(qId) { mutableStateOf(question.answers.getOrElse(0) { "" }) }
        val editAnswer2            = remember(qId) { mutableStateOf(question.answers.getOrElse(1) { "" }) }
        val editAnswer3            = remember(qId) { mutableStateOf(question.answers.getOrElse(2) { "" }) }
        val editAnswer4            = remember(qId) { mutableStateOf(question.answers.getOrElse(3) { "" }) }
        // The right answer is an index (A = 0 … D = 3), as Question and every reader keep it.
        val editCorrect            = remember(qId) { mutableStateOf(question.correctAnswer) }
        // True while the Firestore update runs; it disables both dialog buttons and makes
        // onSubmitCheck ignore outside dismisses.
        val isSaving               = remember(qId) { mutableStateOf(false) }
        // One message slot is shared by both uploads and by the save validation, so a later event
        // overwrites an earlier message.
        val uploadError            = remember(qId) { mutableStateOf("") }
        // Draft of the question image URL; an empty string means no image and hides the preview in
        // the form.
        val editImageUrl           = remember(qId) { mutableStateOf(question.imageUrl) }
        val uploadingQuestionImage = remember(qId) { mutableStateOf(false) }
        // Controls the pool picker for the question image; remembered per qId, so it resets when
        // another question is edited.
        var showPickerForQuestion  by remember(qId) { mutableStateOf(false) }
        // Draft of the answer image URL, written by the answer upload, by the answer pool picker
        // and by "Bild löschen".
        val editAnswerImageUrl     = remember(qId) { mutableStateOf(question.answerImageUrl) }
        val uploadingAnswerImage   = remember(qId) { mutableStateOf(false) }
        var showPickerForAnswer    by remember(qId) { mutableStateOf(false) }
        // Starts true, so the answer image section is visible each time the editor opens.
        val showAnswerImage        = remember(qId) { mutableStateOf(true) }
        // Starts true for every edited question; only the form's toggle button changes it.
        val isMultipleChoice       = remember(qId) { mutableStateOf(true) }

        // Eigenes Bild hochladen und als Fragen- bzw. Antwortbild übernehmen
        val imagePickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            onQuestionImagePicked(context, storage, uploadingQuestionImage, uploadError, editImageUrl, uri)
        }
        // A second launcher is needed because each launcher has one result callback, and this one
        // must write into the answer image draft instead of the question image draft.
        val imagePickerLauncherAnswer = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            onAnswerImagePicked(context, storage, uploadingAnswerImage, uploadError, editAnswerImageUrl, uri)
        }

        // onDismissRequest goes through onSubmitCheck, so tapping outside or pressing back does
        // nothing while a save or a question image upload is running.
        AlertDialog(
            onDismissRequest = { onSubmitCheck(isSaving, uploadingQuestionImage, editState) },
            confirmButton = {
                TextButton(
                    enabled = !isSaving.value && !uploadingQuestionImage.value && !uploadingAnswerImage.value,
                    onClick = {
                        val options = listOf(editAnswer1, editAnswer2, editAnswer3, editAnswer4).map { it.value.trim() }
                        val clean = options.filter { it.isNotBlank() }
                        if (editText.value.isBlank() || clean.isEmpty()) {
                            // Reached when the question text is blank or all four answer fields
                            // are blank after trimming.
                            uploadError.value = "Frage und Antworten ausfüllen"
                        } else if (options.getOrElse(editCorrect.value) { "" }.isBlank()) {
                            // Blocks marking an empty field as correct; for example answers
                            // A="Rom", B="" with B marked give a blank option at index 1, and an
                            // index out of 0..3 also yields "" from getOrElse.
                            uploadError.value = "Die richtige Antwort muss eine der Antworten sein"
                        } else {
                            // Clearing the message here removes any earlier validation or upload
                            // error from the dialog while the save runs.
                            isSaving.value = true
                            uploadError.value = ""
                            // Blank fields are dropped, so the index counts the filled answers
                            // before the marked one.
                            val correct = options.take(editCorrect.value).count { it.isNotBlank() }
                            // This copy only mirrors the saved fields into the local list. Fields
                            // not listed here, such as profession, keep their loaded values.
                            val updated = question.copy(
                                question = editText.value.trim(),
                                answers = clean,
                                correctAnswer = correct,
                                imageUrl = editImageUrl.value,
                                answerImageUrl = editAnswerImageUrl.value
                            )
                            // Only these five fields are written, so other stored fields of the
                            // document stay as they are; update fails when the document no longer
                            // exists, which ends in the failure branch.
                            db.collection("questions").document(qId)
                                .update(mapOf("question" to updated.question, "answers" to clean, "correctAnswer" to correct, "imageUrl" to updated.imageUrl, "answerImageUrl" to updated.answerImageUrl))
                                .addOnSuccessListener {
                                    // The entry is replaced in place by its id, so the edited
                                    // question keeps its position in the list and the filter shows
                                    // the new text at once.
                                    questions = questions.map { entry -> if (entry.first == qId) qId to updated else entry }
                                    isSaving.value = false
                                    // Closing the editor last means the dialog stays visible until
                                    // the write has succeeded.
                                    editQuestion = null
                                }
                                .addOnFailureListener { e ->
                                    isSaving.value = false
                                    // The editor stays open with all drafts kept, so the admin can
                                    // retry the save.
                                    uploadError.value = "Speichern fehlgeschlagen: ${e.message}"
                                }
                        }
                    }
                ) { Text(if (isSaving.value) "Speichert…" else "Speichern", color = PrimaryYellow) }
            },
            dismissButton = {
                TextButton(
                    onClick = { editQuestion = null },
                    enabled = !isSaving.value && !uploadingQuestionImage.value,
                    content = ComposableSingletonsManageQuestionsScreenKt.cancelEditLabel
                )
            },
            title = ComposableSingletonsManageQuestionsScreenKt.editQuestionTitle,
            text = {
                Column {
                    // Bildauswahl aus dem Pool für Frage und Antwort
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // These two buttons only raise flags; the pool pickers are drawn below the
                        // dialog when their flag is true.
                        TextButton(onClick = { showPickerForQuestion = true }, content = ComposableSingletonsManageQuestionsScreenKt.pickFromPoolLabel)
                        // Opens the pool picker that writes into the answer image draft rather
                        // than the question image draft.
                        TextButton(onClick = { showPickerForAnswer = true }, content = ComposableSingletonsManageQuestionsScreenKt.answerImageFromPoolLabel)
                    }
                    // The form receives the state holders themselves, so typing, picking and
                    // toggling in it change the drafts read by the save button above.
                    ManageQuestionsFormContent(
                        editText, imagePickerLauncher, showAnswerImage, imagePickerLauncherAnswer, isMultipleChoice,
                        editImageUrl, uploadingQuestionImage, editAnswerImageUrl, uploadingAnswerImage,
                        editAnswer1, editAnswer2, editAnswer3, editAnswer4, editCorrect, uploadError
                    )
                }
            },
            containerColor = CardColor
        )

        // Bildauswahl aus dem Pool für die Frage
        if (showPickerForQuestion) {
            // Gets the question's profession and "questions"; the first callback takes the chosen
            // value as the new question image URL and closes the picker, the second closes it
            // without a change.
            DiagramPoolPicker(
                question.profession, "questions",
                { f -> editImageUrl.value = f; showPickerForQuestion = false },
                { showPickerForQuestion = false }
            )
        }
        // Bildauswahl aus dem Pool für die Antwort
        if (showPickerForAnswer) {
            // Same as the question picker, but with "answers" and writing into the answer image
            // draft.
            DiagramPoolPicker(
                question.profession, "answers",
                { f -> editAnswerImageUrl.value = f; showPickerForAnswer = false },
                { showPickerForAnswer = false }
            )
        }
    }

    // 🔥 Detail-Dialog der angetippten Frage
    selectedQuestion?.let { (qId, question) ->
        AlertDialog(
            onDismissRequest = { setSelectedQuestion(selectedState, null) },
            confirmButton = { QuestionActions(qId, question, db, editState, pendingDeleteState) },
            dismissButton = { DismissSelectedButton(selectedState) },
            title = { QuestionTitle(question) },
            text = { QuestionDetails(question) },
            containerColor = CardColor
        )
    }

    // pendingDeleteId holds the document id of the question to delete. Null means no dialog is
    // shown.
    pendingDeleteId?.let { docId ->
        AlertDialog(
            onDismissRequest = { dismissPendingDelete(pendingDeleteState) },
            confirmButton = { PendingDeleteConfirmButton(db, docId, questionsState, pendingDeleteState) },
            dismissButton = { PendingDeleteDismissButton(pendingDeleteState) },
            title = ComposableSingletonsManageQuestionsScreenKt.deleteQuestionTitle,
            text = ComposableSingletonsManageQuestionsScreenKt.deleteQuestionText,
            containerColor = CardColor
        )
    }
    // Drawn while showDeleteAllDialog is true; the confirm button deletes every question currently
    // in the local list.
    if (showDeleteAllDialog) {
        AlertDialog(
            onDismissRequest = { dismissDeleteAllDialog(showDeleteAllState) },
            confirmButton = { DeleteAllConfirmButton(db, questionsState, showDeleteAllState) },
            dismissButton = { DeleteAllDismissButton(showDeleteAllState) },
            title = ComposableSingletonsManageQuestionsScreenKt.deleteAllTitle,
            text = { DeleteAllDialogText(courseTitle, questionsState) },
            containerColor = CardColor
        )
    }

    // Main layout: back button, course title, counter with actions, focus banner or search field,
    // then the list area that takes the remaining height.
    Column(modifier = Modifier.fillMaxSize().background(DarkBackground).padding(20.dp)) {
        Spacer(Modifier.height(16.dp))
        // Only pops the back stack; no state of this screen is saved.
        TextButton(
            onClick = { navigateBack(navController) },
            contentPadding = PaddingValues(0.dp),
            content = ComposableSingletonsManageQuestionsScreenKt.backArrowLabel
        )
        Spacer(Modifier.height(8.dp))
        Text(courseTitle, color = TextWhite, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // Counts all loaded questions of the course, not only the ones the search or focus
            // lets through.
            Text("${questions.size} Fragen", color = TextGray, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Row {
                // Hidden when the list is empty, so the delete-all dialog never opens for zero
                // questions.
                if (questions.isNotEmpty()) TextButton(onClick = { openDeleteAllDialog(showDeleteAllState) }, content = ComposableSingletonsManageQuestionsScreenKt.deleteAllLabel)
                // Fachrichtung und Lehrjahr aus den vorhandenen Fragen übernehmen
                TextButton(onClick = { navigateToAddQuestion(navController, courseTitle, questionsState) }, content = ComposableSingletonsManageQuestionsScreenKt.addLabel)
            }
        }
        Spacer(Modifier.height(12.dp))
        // In focus mode the search field is replaced by a note and a button that ends focus mode;
        // the search text is kept, so an earlier search applies again once focus mode ends.
        if (focusActive) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Gemeldete Frage — nur diese wird angezeigt.",
                    color = TextGray, fontSize = 13.sp,
                    modifier = Modifier.weight(1f)
                )
                // Ending focus mode also stops the focus effect, since it only acts while
                // focusActive is true.
                TextButton(onClick = { focusActive = false }, content = ComposableSingletonsManageQuestionsScreenKt.showAllLabel)
            }
        } else {
            // 🔥 Durchsuchen-Feld
            OutlinedTextField(
                value = searchText,
                onValueChange = { onFilterChange(searchState, it) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = ComposableSingletonsManageQuestionsScreenKt.searchPlaceholder,
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = TextWhite, unfocusedTextColor = TextWhite,
                    focusedBorderColor = PrimaryYellow, unfocusedBorderColor = CardBorder,
                    focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent
                )
            )
        }

        // Recomputed on every recomposition from the full list, so saves and deletes show up in
        // the filtered view without extra bookkeeping.
        val filteredQuestions = when {
            // Uses the same match as the focus effect, so the card shown is the question the
            // editor was opened for.
            focusActive -> questions.filter { (id, qu) ->
                (initialFocus.first != null && id == initialFocus.first) || qu.question == initialFocus.second
            }
            // A blank or whitespace-only search shows every question.
            searchText.isBlank() -> questions
            else -> questions.filter { (_, q) -> q.question.contains(searchText, ignoreCase = true) }
        }

        Spacer(Modifier.height(12.dp))
        // Order matters: loading wins over everything, an empty course comes before an empty
        // search result, so "Keine Frage gefunden" only appears when the course has questions but
        // none match.
        when {
            // A failed query also ends loading, and then the empty list leads to the empty-course
            // message.
            isLoading -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = PrimaryYellow); }
            questions.isEmpty() -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("Noch keine Fragen in diesem Fach", color = TextGray, fontSize = 14.sp); }
            // Reached for example with the search "xyz" when no question text contains it,
            // ignoring case.
            filteredQuestions.isEmpty() -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("Keine Frage gefunden für \"$searchText\"", color = TextGray, fontSize = 14.sp); }
            else -> LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
                // Tapping a card opens the detail dialog; its icons open the editor or the delete
                // confirmation.
                questionItems(filteredQuestions, selectedState, editState, pendingDeleteState)
            }
        }
    }
}

// Lese- und Schreibzugriffe auf die Compose-Zustaende des Bildschirms.
fun getQuestionList(state: MutableState<List<Pair<String, Question>>>): List<Pair<String, Question>> = state.value
/**
 * Each accessor below reads or writes .value and does nothing else; several share the same body
 * and differ only by name, so any of them works on any state of the matching type.
 */
fun isBusy(state: MutableState<Boolean>): Boolean = state.value
fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun getDraftText(state: MutableState<String>): String = state.value
fun isEditing(state: MutableState<Boolean>): Boolean = state.value
fun setEditing(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun getSelectedPair(state: MutableState<Pair<String, Question>?>): Pair<String, Question>? = state.value
fun getPendingPair(state: MutableState<Pair<String, Question>?>): Pair<String, Question>? = state.value
fun getFilterText(state: MutableState<String>): String = state.value
fun isShowingDialog(state: MutableState<Boolean>): Boolean = state.value
fun setShowingDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun isConfirming(state: MutableState<Boolean>): Boolean = state.value
fun setConfirming(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun getQuestionText(state: MutableState<String>): String = state.value
fun getAnswerA(state: MutableState<String>): String = state.value
fun getAnswerB(state: MutableState<String>): String = state.value
fun getAnswerC(state: MutableState<String>): String = state.value
fun getAnswerD(state: MutableState<String>): String = state.value
fun getCorrectIndex(state: MutableState<Int>): Int = state.value
fun setCorrectIndex(state: MutableState<Int>, value: Int) { state.value = value }
fun isSaving(state: MutableState<Boolean>): Boolean = state.value
fun setSaving(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun getErrorMessage(state: MutableState<String>): String = state.value
fun getImageUrl(state: MutableState<String>): String = state.value
fun isImageUploading(state: MutableState<Boolean>): Boolean = state.value
fun setImageUploading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun isDeleting(state: MutableState<Boolean>): Boolean = state.value
fun setDeleting(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun getAnswerImageUrl(state: MutableState<String>): String = state.value
fun isAnswerUploading(state: MutableState<Boolean>): Boolean = state.value
fun setAnswerUploading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun isSubmitted(state: MutableState<Boolean>): Boolean = state.value
fun setSubmitted(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Used by onSubmitCheck to clear the edit target; setting null closes the editor dialog.
 */
fun setPendingPair(state: MutableState<Pair<String, Question>?>, pair: Pair<String, Question>?) {
    state.value = pair
}

fun setErrorMessage(state: MutableState<String>, value: String) {
    state.value = value
}

fun setImageUrl(state: MutableState<String>, value: String) {
    state.value = value
}

fun setAnswerImageUrl(state: MutableState<String>, value: String) {
    state.value = value
}

// Laedt das gewaehlte Fragebild nach Firebase Storage hoch und uebernimmt danach dessen Download-URL.
fun onQuestionImagePicked(
    context: Context,
    storage: FirebaseStorage,
    imageUploading: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    draftImageUrl: MutableState<String>,
    uri: Uri?
) {
    // A null uri means the picker returned without a selection, and then nothing changes,
    // including the uploading flag.
    if (uri != null) {
        // The uploading flag is raised before the file is read, so the form shows the spinner and
        // the save button is disabled for the whole upload.
        setImageUploading(imageUploading, true)
        setErrorMessage(errorMessage, "")
        // openInputStream may return null for a uri it cannot open; the safe calls then leave
        // bytes null.
        val stream = context.contentResolver.openInputStream(uri)
        // The whole image is read into memory before the upload starts.
        val bytes = stream?.readBytes()
        // Closed right after reading, because putBytes only needs the byte array.
        stream?.close()
        // Covers both a null stream and a failed read that yields nothing, and clears the spinner
        // so the buttons work again.
        if (bytes == null) {
            setImageUploading(imageUploading, false)
            setErrorMessage(errorMessage, "Bild konnte nicht gelesen werden")
        } else {
            // A random UUID in the name keeps every upload in its own file, so editing never
            // overwrites an image another question still uses.
            val fileName = "quiz_images/edit_${UUID.randomUUID()}.jpg"
            val ref = storage.reference.child(fileName)
            // Upload and URL lookup are two requests; the flag is cleared only after the second
            // one ends, so the save cannot run before the draft URL is set.
            ref.putBytes(bytes)
                .addOnSuccessListener {
                    // The download URL, not the storage path, goes into the draft, so the form
                    // preview and the saved imageUrl can load it directly.
                    ref.downloadUrl.addOnSuccessListener { downloadUrl ->
                        setImageUrl(draftImageUrl, downloadUrl.toString())
                        setImageUploading(imageUploading, false)
                    }.addOnFailureListener {
                        // The file may already be stored here, but the draft keeps its previous
                        // URL.
                        setImageUploading(imageUploading, false)
                        setErrorMessage(errorMessage, "Bild-Upload fehlgeschlagen")
                    }
                }
                .addOnFailureListener {
                    // The draft URL keeps its previous value when the upload itself fails.
                    setImageUploading(imageUploading, false)
                    setErrorMessage(errorMessage, "Bild-Upload fehlgeschlagen")
                }
        }
    }
}

// Laedt das gewaehlte Antwortbild nach Firebase Storage hoch und uebernimmt danach dessen Download-URL.
fun onAnswerImagePicked(
    context: Context,
    storage: FirebaseStorage,
    answerImageUploading: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    draftAnswerImageUrl: MutableState<String>,
    uri: Uri?
) {
    // Same flow as onQuestionImagePicked, but with its own uploading flag, the answer_ file
    // prefix, the answer image draft and a separate error text.
    if (uri != null) {
        // Raising this flag disables the editor's save button but not its cancel button or
        // onSubmitCheck.
        setAnswerUploading(answerImageUploading, true)
        setErrorMessage(errorMessage, "")
        val stream = context.contentResolver.openInputStream(uri)
        val bytes = stream?.readBytes()
        stream?.close()
        if (bytes == null) {
            setAnswerUploading(answerImageUploading, false)
            setErrorMessage(errorMessage, "Bild konnte nicht gelesen werden")
        } else {
            // The answer_ prefix keeps answer images apart from question images inside
            // quiz_images.
            val fileName = "quiz_images/answer_${UUID.randomUUID()}.jpg"
            val ref = storage.reference.child(fileName)
            ref.putBytes(bytes)
                .addOnSuccessListener {
                    // Only after this lookup succeeds is the draft updated and the spinner
                    // cleared.
                    ref.downloadUrl.addOnSuccessListener { downloadUrl ->
                        setAnswerImageUrl(draftAnswerImageUrl, downloadUrl.toString())
                        setAnswerUploading(answerImageUploading, false)
                    }.addOnFailureListener {
                        setAnswerUploading(answerImageUploading, false)
                        setErrorMessage(errorMessage, "Antwort-Bild-Upload fehlgeschlagen")
                    }
                }
                .addOnFailureListener {
                    setAnswerUploading(answerImageUploading, false)
                    setErrorMessage(errorMessage, "Antwort-Bild-Upload fehlgeschlagen")
                }
        }
    }
}

// Schliesst den Bearbeitungsdialog nur, solange weder gespeichert noch das Fragebild hochgeladen wird.
fun onSubmitCheck(
    saving: MutableState<Boolean>,
    imageUploading: MutableState<Boolean>,
    editTarget: MutableState<Pair<String, Question>?>
) {
    // Ignores the dismiss while a save or a question image upload runs, so the callbacks of that
    // work still find the dialog's state in use.
    if (isSaving(saving) || isImageUploading(imageUploading)) return
    // Clearing the edit target closes the editor; its drafts are dropped because they are
    // remembered inside the block that is only drawn while a target is set.
    setPendingPair(editTarget, null)
}

// Scrollable form body with the question text field, image previews,
// upload indicators and the four answer options.
@Composable
private fun ManageQuestionsFormContent(
    questionText: MutableState<String>,
    imagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    showAnswerImage: MutableState<Boolean>,
    answerImagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    isMultipleChoice: MutableState<Boolean>,
    imageUrl: MutableState<String>,
    isImageUploading: MutableState<Boolean>,
    answerImageUrl: MutableState<String>,
    isAnswerImageUploading: MutableState<Boolean>,
    optionA: MutableState<String>,
    optionB: MutableState<String>,
    optionC: MutableState<String>,
    optionD: MutableState<String>,
    correctIndex: MutableState<Int>,
    errorMessage: MutableState<String>
) {
    // Scrolls because the images, the answer image section and four answer rows can be taller than
    // the dialog.
    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {

        // Question text
        OutlinedTextField(
            value = questionText.value,
            onValueChange = { questionText.value = it },
            label = { Text("Frage") },
            minLines = 2,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = TextWhite,
                unfocusedTextColor = TextWhite,
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                focusedBorderColor = PrimaryYellow,
                unfocusedBorderColor = CardBorder
            ),
            modifier = Modifier.fillMaxWidth()
        )

        Spacer(modifier = Modifier.height(16.dp))

        // Bild
        Text("BILD", color = TextGray, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(8.dp))
        // The image area has four cases: preview with spinner, preview with change and delete
        // buttons, spinner alone, or a choose button.
        if (imageUrl.value.isNotEmpty()) {
            AsyncImage(
                model = imageUrl.value,
                contentDescription = "Bild Vorschau",
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(160.dp)
            )
            Spacer(modifier = Modifier.height(8.dp))

            // While an upload runs, the change and delete buttons are hidden, so a second pick
            // cannot start during the first.
            if (isImageUploading.value) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = PrimaryYellow,
                        strokeWidth = 2.dp
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("Bild wird hochgeladen...", color = TextGray, fontSize = 13.sp)
                }
            } else {
                Row(verticalAlignment = Alignment.Top) {
                    // ImageOnly limits the system picker to images; the result arrives in the
                    // launcher's callback in the editor.
                    TextButton(onClick = { imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) {
                        Text("Bild ändern")
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    // Only the draft is cleared; the Storage file stays, and the empty URL is
                    // written to the document on the next save.
                    TextButton(onClick = { imageUrl.value = "" }) {
                        Text("Bild löschen")
                    }
                }
            }
        } else {
            // Shown when the first image of a question is uploading, since no preview URL exists
            // yet.
            if (isImageUploading.value) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = PrimaryYellow,
                        strokeWidth = 2.dp
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("Bild wird hochgeladen...", color = TextGray, fontSize = 13.sp)
                }
            } else {
                // Opens the same launcher as "Bild ändern"; the new URL arrives only after the
                // upload finishes.
                Button(
                    onClick = { imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = DarkBackground)
                ) {
                    Text("Bild auswählen")
                }
            }
        }

        Spacer(modifier = Modifier.height(8.dp))
        // Flips whether the answer image section below is drawn; the draft URL is kept while the
        // section is hidden.
        TextButton(onClick = { showAnswerImage.value = !showAnswerImage.value }) {
            Text("Antwort-Bild anzeigen")
        }

        Spacer(modifier = Modifier.height(16.dp))

        // The whole answer image section, including its upload spinner, is only drawn while
        // showAnswerImage is true.
        if (showAnswerImage.value) {
        // Antwort-Bild
        Text("ANTWORT-BILD (nur Karteikarten)", color = TextGray, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(8.dp))
        // Same four cases as the question image, but using the answer launcher and the answer
        // draft.
        if (answerImageUrl.value.isNotEmpty()) {
            AsyncImage(
                model = answerImageUrl.value,
                contentDescription = "Antwort-Bild Vorschau",
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(140.dp)
            )
            Spacer(modifier = Modifier.height(8.dp))
            if (isAnswerImageUploading.value) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = PrimaryYellow,
                        strokeWidth = 2.dp
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("Bild wird hochgeladen...", color = TextGray, fontSize = 13.sp)
                }
            } else {
                Row(verticalAlignment = Alignment.Top) {
                    TextButton(onClick = { answerImagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) {
                        Text("Bild ändern")
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    // Clears only the answer image draft; the question image is not affected.
                    TextButton(onClick = { answerImageUrl.value = "" }) {
                        Text("Bild löschen")
                    }
                }
            }
        } else {
            if (isAnswerImageUploading.value) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = PrimaryYellow,
                        strokeWidth = 2.dp
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("Bild wird hochgeladen...", color = TextGray, fontSize = 13.sp)
                }
            } else {
                Button(
                    onClick = { answerImagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = DarkBackground)
                ) {
                    Text("Antwort-Bild auswählen")
                }
            }
        }

        }

        TextButton(onClick = { isMultipleChoice.value = !isMultipleChoice.value }) {
            Text("Multiple Choice")
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Antworten mit Auswahl-Buttons A/B/C/D
        Text("Tippe A/B/C/D für die richtige Antwort (grün)", color = TextGray, fontSize = 11.sp)
        Spacer(modifier = Modifier.height(6.dp))
        // The list position is the answer index, so A is 0 and D is 3, matching how the editor
        // stores correctIndex.
        listOf("A", "B", "C", "D").forEachIndexed { index, label ->
            val optionText = when (index) {
                0 -> optionA.value
                1 -> optionB.value
                2 -> optionC.value
                else -> optionD.value
            }
            // Recomputed for each row, so tapping another letter moves the green marking to that
            // row on the next recomposition.
            val isSelected = correctIndex.value == index
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp)
            ) {
                // Tapping the letter card only sets correctIndex; the text of the field is not
                // checked until save.
                Card(
                    onClick = { correctIndex.value = index },
                    shape = RoundedCornerShape(8.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = if (isSelected) SuccessGreen else DarkBackground
                    ),
                    modifier = Modifier.size(40.dp)
                ) {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = label,
                            color = if (isSelected) TextWhite else TextGray,
                            fontWeight = FontWeight.Bold,
                            fontSize = 14.sp
                        )
                    }
                }
                Spacer(modifier = Modifier.width(10.dp))
                // Row fields are single-line, and the border turns green for the row marked as
                // correct.
                OutlinedTextField(
                    value = optionText,
                    onValueChange = { newText ->
                        when (index) {
                            0 -> optionA.value = newText
                            1 -> optionB.value = newText
                            2 -> optionC.value = newText
                            3 -> optionD.value = newText
                        }
                    },
                    label = { Text("Antwort $label") },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = TextWhite,
                        unfocusedTextColor = TextWhite,
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        focusedBorderColor = if (isSelected) SuccessGreen else PrimaryYellow,
                        unfocusedBorderColor = if (isSelected) SuccessGreen else CardBorder
                    ),
                    modifier = Modifier.weight(1f)
                )
            }
        }

        // Shows validation, upload and save errors from the shared message state at the end of the
        // form.
        if (errorMessage.value.isNotEmpty()) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(errorMessage.value, color = ErrorRed, fontSize = 13.sp)
        }
    }
}

/**
 * Stores the chosen URL and closes the image search dialog in one call, so the dialog never stays
 * open after a choice.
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
 * Closes the image search dialog and leaves the selected URL unchanged.
 */
fun onImageDialogDismissed(showImageSearchDialog: MutableState<Boolean>) {
    showImageSearchDialog.value = false
}

/**
 * Same pattern as onImageUrlSelected, for the preview URL and its dialog flag.
 */
fun onPreviewUrlSelected(
    previewImageUrl: MutableState<String>,
    showPreviewSearchDialog: MutableState<Boolean>,
    url: String,
) {
    previewImageUrl.value = url
    showPreviewSearchDialog.value = false
}

/**
 * Closes the preview search dialog and leaves the preview URL unchanged.
 */
fun onPreviewDialogDismissed(showPreviewSearchDialog: MutableState<Boolean>) {
    showPreviewSearchDialog.value = false
}

/**
 * Setting null closes the editor and drops its drafts.
 */
fun onEditDialogDismissed(editingQuestion: MutableState<Pair<String, Question>?>) {
    editingQuestion.value = null
}

/**
 * Used as the title of the detail dialog; shows the question text in bold.
 */
@Composable
internal fun QuestionTitle(question: Question) {
    Text(
        question.question,
        color = TextWhite,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Scrolls so a tall image and four answer cards still fit inside the detail dialog.
 */
@Composable
internal fun QuestionDetails(question: Question) {
    Column(Modifier.verticalScroll(rememberScrollState())) {
        // No image placeholder is drawn; an empty URL simply skips the preview and its spacer.
        if (question.imageUrl.isNotEmpty()) {
            AsyncImage(
                model = question.imageUrl,
                contentDescription = "Bild Vorschau",
                modifier = Modifier.fillMaxWidth().height(160.dp),
                contentScale = ContentScale.Fit,
            )
            Spacer(Modifier.height(12.dp))
        }
        // Always draws four rows A to D, whatever the number of stored answers.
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
                            // Guarded by the indices check above, so a question with fewer than
                            // four answers never reads past the end of the list.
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

/**
 * Two buttons for the detail dialog: one hands the question to the editor, the other puts its id
 * up for the delete confirmation.
 */
@Composable
internal fun QuestionActions(
    id: String,
    question: Question,
    db: FirebaseFirestore,
    editingQuestion: MutableState<Pair<String, Question>?>,
    pendingDeleteId: MutableState<String?>,
) {
    Row(verticalAlignment = Alignment.Top) {
        Button(
            onClick = remember(id, question) {
                EditQuestionAction(id, question, editingQuestion)
            },
            colors = ButtonDefaults.buttonColors(PrimaryYellow),
        ) { Text("Bearbeiten", color = DarkBackground, fontSize = 10.sp) }
        Spacer(Modifier.width(8.dp))
        Button(
            onClick = remember(db, id) {
                DeleteConfirmAction(id, pendingDeleteId)
            },
            colors = ButtonDefaults.buttonColors(ErrorRed),
        ) { Text("Löschen", color = Color.White, fontSize = 12.sp) }
    }
}

// Delete and dialog callbacks, the confirmation buttons and the list items of the
// question management screen.
//
// Closes the detail dialog and opens the given question for editing.
private fun openEditQuestion(
    docId: String,
    question: Question,
    selectedQuestion: MutableState<Pair<String, Question>?>,
    editingQuestion: MutableState<Pair<String, Question>?>
) {
    // The detail dialog is cleared first, then the editor is opened, so the two dialogs are not
    // both set after this call.
    setSelectedQuestion(selectedQuestion, null)
    setEditingQuestion(editingQuestion, docId to question)
}

/**
 * Sends the delete request and, in the same call, removes the entry from the local list and closes
 * the detail dialog, without waiting for the request's result.
 */
private fun deleteSelectedQuestion(
    firestore: FirebaseFirestore,
    docId: String,
    questions: MutableState<List<Pair<String, Question>>>,
    selectedQuestion: MutableState<Pair<String, Question>?>
) {
    firestore.collection("questions").document(docId).delete()
    // Filtering by document id removes exactly that question and keeps the order of the rest.
    setQuestions(questions, getQuestionList(questions).filter { it.first != docId })
    setSelectedQuestion(selectedQuestion, null)
}

/**
 * Closes the detail dialog without editing or deleting.
 */
@Composable
private fun DismissSelectedButton(selectedQuestion: MutableState<Pair<String, Question>?>) {
    TextButton(onClick = { setSelectedQuestion(selectedQuestion, null) }) {
        Text("Abbrechen")
    }
}

/**
 * Clearing the pending id hides the delete confirmation without deleting anything.
 */
private fun dismissPendingDelete(pendingDeleteId: MutableState<String?>) {
    setPendingDeleteId(pendingDeleteId, null)
}

/**
 * The click sends the delete request, removes the question from the local list by id and closes
 * the dialog, all before the request has finished.
 */
@Composable
private fun PendingDeleteConfirmButton(
    firestore: FirebaseFirestore,
    docId: String,
    questions: MutableState<List<Pair<String, Question>>>,
    pendingDeleteId: MutableState<String?>
) {
    Button(
        onClick = {
            firestore.collection("questions").document(docId).delete()
            setQuestions(questions, getQuestionList(questions).filter { it.first != docId })
            setPendingDeleteId(pendingDeleteId, null)
        },
        colors = ButtonDefaults.buttonColors(containerColor = errorRed)
    ) {
        Text("Löschen")
    }
}

/**
 * Cancels the delete confirmation; the question stays in Firestore and in the list.
 */
@Composable
private fun PendingDeleteDismissButton(pendingDeleteId: MutableState<String?>) {
    TextButton(onClick = { setPendingDeleteId(pendingDeleteId, null) }) {
        Text("Abbrechen")
    }
}

/**
 * Used for the outside dismiss of the delete-all dialog; nothing is deleted.
 */
private fun dismissDeleteAllDialog(showDeleteDialog: MutableState<Boolean>) {
    setShowingDialog(showDeleteDialog, false)
}

/**
 * The count is read from the state at draw time, so it matches the list the confirm button will
 * delete.
 */
@Composable
private fun DeleteAllDialogText(
    subjectId: String,
    questions: MutableState<List<Pair<String, Question>>>
) {
    Text(
        "Alle ${getQuestionList(questions).size} Fragen aus '$subjectId' werden permanent gelöscht!",
        color = textGray
    )
}

/**
 * Sends one delete request per question in the local list, then empties the list and closes the
 * dialog.
 */
@Composable
private fun DeleteAllConfirmButton(
    firestore: FirebaseFirestore,
    questions: MutableState<List<Pair<String, Question>>>,
    showDeleteDialog: MutableState<Boolean>
) {
    // Only the questions loaded on this screen are deleted; documents added to the course after
    // the load are not in the list.
    Button(
        onClick = {
            getQuestionList(questions).forEach { (docId, _) ->
                firestore.collection("questions").document(docId).delete()
            }
            setQuestions(questions, emptyList())
            setShowingDialog(showDeleteDialog, false)
        },
        colors = ButtonDefaults.buttonColors(containerColor = errorRed)
    ) {
        Text("Löschen")
    }
}

/**
 * Closes the delete-all dialog and keeps all questions.
 */
@Composable
private fun DeleteAllDismissButton(showDeleteDialog: MutableState<Boolean>) {
    TextButton(onClick = { setShowingDialog(showDeleteDialog, false) }) {
        Text("Abbrechen")
    }
}

/**
 * Leaves the screen by popping the back stack once.
 */
private fun navigateBack(controller: NavHostController) {
    controller.popBackStack()
}

/**
 * Raising the flag makes the screen draw the delete-all dialog.
 */
private fun openDeleteAllDialog(showDeleteDialog: MutableState<Boolean>) {
    setShowingDialog(showDeleteDialog, true)
}

// Opens the add screen, prefilled with profession and year of the first loaded question.
private fun navigateToAddQuestion(
    controller: NavHostController,
    subjectId: String,
    questions: MutableState<List<Pair<String, Question>>>
) {
    // Takes the first question of the loaded list; the list order follows the query result.
    val first = getQuestionList(questions).firstOrNull()?.second
    // A missing or blank profession becomes "-", so the route always gets a non-blank value; for
    // example an empty course gives "-".
    val profession = (first?.profession ?: "").ifBlank { "-" }
    // Year 1 is used when the course has no questions yet.
    val year = first?.year ?: 1
    // createRoute builds the route string from the course title, profession and year.
    controller.navigate(Routes.AddQuestion.createRoute(subjectId, profession, year))
}

/**
 * Hides an add dialog by setting its flag to false.
 */
private fun hideAddDialog(showAddDialog: MutableState<Boolean>) {
    setShowingDialog(showAddDialog, false)
}

/**
 * Passes the typed text into the search state; the filtered list updates on the next
 * recomposition.
 */
private fun onFilterChange(filterText: MutableState<String>, it: String) {
    setFilterText(filterText, it)
}

/**
 * Adds one item per filtered question plus a spacer item after the last one.
 */
private fun LazyListScope.questionItems(
    list: List<Pair<String, Question>>,
    selectedQuestion: MutableState<Pair<String, Question>?>,
    editQuestion: MutableState<Pair<String, Question>?>,
    pendingDeleteId: MutableState<String?>
) {
    // Keyed by document id, so a row keeps its state when the filter moves it.
    items(
        list.size,
        key = ItemKeyLookup({ (it as Pair<*, *>).first!! }, list),
        contentType = ItemContentTypeLookup(ItemKeyNone, list)
    ) { index ->
        ItemContent(list, selectedQuestion, editQuestion, pendingDeleteId)(this, index)
    }
    // The trailing item leaves 64 dp of empty space below the last card.
    item {
        ManageQuestionsBottomSpacer()
    }
}

/**
 * A fixed 64 dp spacer used as the last list item.
 */
@Composable
private fun ManageQuestionsBottomSpacer() {
    Spacer(modifier = Modifier.height(64.dp))
}

/**
 * Replaces the whole list, which triggers recomposition of every reader of questionsState.
 */
private fun setQuestions(
    state: MutableState<List<Pair<String, Question>>>,
    list: List<Pair<String, Question>>
) {
    state.value = list
}

/**
 * A non-null id opens the delete confirmation, null closes it.
 */
fun setPendingDeleteId(state: MutableState<String?>, s: String?) {
    state.value = s
}

/**
 * A non-null pair opens the detail dialog, null closes it.
 */
fun setSelectedQuestion(
    state: MutableState<Pair<String, Question>?>,
    pair: Pair<String, Question>?
) {
    state.value = pair
}

/**
 * A non-null pair opens the editor dialog for that question, null closes it.
 */
fun setEditingQuestion(
    state: MutableState<Pair<String, Question>?>,
    pair: Pair<String, Question>?
) {
    state.value = pair
}

/**
 * Holds the search text that filteredQuestions matches against the question text.
 */
private fun setFilterText(state: MutableState<String>, s: String) {
    state.value = s
}

// Setters for the text fields of the form in ManageQuestionsScreen.
private fun setEditField1(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Same single assignment as setEditField1; these setters differ only in their names.
 */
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
