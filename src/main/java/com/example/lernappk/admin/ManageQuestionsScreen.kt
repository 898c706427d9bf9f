package com.example.lernappk.admin

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.lernappk.data.model.Question
import com.example.lernappk.ui.theme.CardBorder
import com.example.lernappk.ui.theme.CardColor
import com.example.lernappk.ui.theme.DarkBackground
import com.example.lernappk.ui.theme.ErrorRed
import com.example.lernappk.ui.theme.PrimaryYellow
import com.example.lernappk.ui.theme.TextGray
import com.example.lernappk.ui.theme.TextLight
import com.example.lernappk.ui.theme.TextWhite
import com.example.lernappk.util.adminGate
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import java.util.UUID

@Composable
fun ManageQuestionsScreen(navController: NavHostController, courseTitle: String) {
    // When adminGate returns false the screen returns before any state is created or any Firestore
    // query starts, so nothing of this screen is composed.
    if(!adminGate(navController)) return

    val context    = LocalContext.current
    val db         = FirebaseFirestore.getInstance()
    val storage    = FirebaseStorage.getInstance()

    // Holds pairs of (document id, Question) for the current course. Edits and deletes replace or
    // filter entries by the id.
    var questions     by remember { mutableStateOf(listOf<Pair<String, Question>>()) }
    var isLoading     by remember { mutableStateOf(true) }
    var deleteMessage by remember { mutableStateOf<String?>(null) }
    var showInfoDialog by remember { mutableStateOf(false) }
    var reportedQuestion by remember { mutableStateOf<Pair<String, Question>?>(null) }
    var editQuestion   by remember { mutableStateOf<Pair<String, Question>?>(null) }
    var searchText    by remember { mutableStateOf("") }

    // 🔥 Focus aus der Meldungs-Liste übernehmen: diese eine Frage bearbeiten
    val initialFocus = remember {
        // ReportEditFocus is read once in remember and then cleared at once, so the focus applies
        // only to this entry into the screen. Blank values count as absent.
        val id = ReportEditFocus.questionId?.takeIf { it.isNotBlank() }
        val q  = ReportEditFocus.questionText?.takeIf { it.isNotBlank() }
        ReportEditFocus.clear()
        Pair(id, q)
    }
    // Focus mode is on when either the document id or the question text was handed over. Either
    // one is enough to match a question.
    var focusActive by remember { mutableStateOf(initialFocus.first != null || initialFocus.second != null) }
    var focusOpened by remember { mutableStateOf(false) }

    // The query is keyed on courseTitle, so it reloads only when the course changes. On failure
    // isLoading is cleared and the list stays empty, which shows the "no questions" text.
    LaunchedEffect(courseTitle) {
        db.collection("questions")
            .whereEqualTo("course", courseTitle)
            .get()
            .addOnSuccessListener { snap ->
                questions = snap.map { doc -> doc.id to doc.toObject(Question::class.java) }
                isLoading = false
            }
            .addOnFailureListener { isLoading = false }
    }

    // This runs again whenever questions changes, including after a save. focusOpened makes sure
    // the editor opens only once for the focused question. If the loaded list has no match, focus
    // mode is dropped so the full list and search field appear. While the list is still empty
    // nothing happens, so a failed load leaves focus mode on.
    LaunchedEffect(questions, focusActive) {
        if (focusActive && !focusOpened && questions.isNotEmpty()) {
            // A question matches by document id, or else by exact question text. With several
            // identical texts, find takes the first one in load order.
            val found = questions.find { (id, q) ->
                (initialFocus.first != null && id == initialFocus.first) || q.question == initialFocus.second
            }
            if (found != null) {
                editQuestion = found
                focusOpened  = true
            } else {
                focusActive = false
            }
        }
    }

    // 🔥 Dialog Frage bearbeiten
    editQuestion?.let { (qId, question) ->
        var editText               by remember(qId) { mutableStateOf(question.question) }
        // Missing answers become empty fields. Answers past the fourth have no field and are not
        // part of the list written on save.
        var editAnswer1            by remember(qId) { mutableStateOf(question.answers.getOrElse(0) { "" }) }
        var editAnswer2            by remember(qId) { mutableStateOf(question.answers.getOrElse(1) { "" }) }
        var editAnswer3            by remember(qId) { mutableStateOf(question.answers.getOrElse(2) { "" }) }
        var editAnswer4            by remember(qId) { mutableStateOf(question.answers.getOrElse(3) { "" }) }
        var editCorrect            by remember(qId) { mutableStateOf(question.correctAnswer) }
        var isSaving               by remember(qId) { mutableStateOf(false) }
        var uploadError            by remember(qId) { mutableStateOf("") }
        var editImageUrl           by remember(qId) { mutableStateOf(question.imageUrl) }
        var uploadingQuestionImage by remember(qId) { mutableStateOf(false) }
        var showPickerForQuestion  by remember(qId) { mutableStateOf(false) }
        var editAnswerImageUrl     by remember(qId) { mutableStateOf(question.answerImageUrl) }
        var uploadingAnswerImage   by remember(qId) { mutableStateOf(false) }
        var showPickerForAnswer    by remember(qId) { mutableStateOf(false) }

        // Eigenes Bild hochladen und als Fragenbild übernehmen
        val imagePickerLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.GetContent()
        ) { uri: Uri? ->
            if (uri != null) {
                uploadingQuestionImage = true
                uploadError = ""
                // The whole file is read into memory. An exception or a null stream both leave
                // bytes null and lead to the read-error message.
                val bytes = runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
                if (bytes == null) {
                    uploadingQuestionImage = false
                    uploadError = "Bild konnte nicht gelesen werden"
                } else {
                    // A random UUID name means each upload creates a new object and never
                    // overwrites an earlier image. The name always ends in .jpg whatever type was
                    // picked.
                    val ref = storage.reference.child("question_images/${UUID.randomUUID()}.jpg")
                    ref.putBytes(bytes)
                        .addOnSuccessListener {
                            // The download URL is requested only after the upload succeeded. Every
                            // failure path also clears the uploading flag, so the buttons come
                            // back.
                            ref.downloadUrl
                                .addOnSuccessListener { url -> editImageUrl = url.toString(); uploadingQuestionImage = false }
                                .addOnFailureListener { e -> uploadError = "Upload fehlgeschlagen: ${e.message}"; uploadingQuestionImage = false }
                        }
                        .addOnFailureListener { e -> uploadError = "Upload fehlgeschlagen: ${e.message}"; uploadingQuestionImage = false }
                }
            }
        }
        // Eigenes Bild hochladen und als Antwortbild übernehmen
        val imagePickerLauncherAnswer = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.GetContent()
        ) { uri: Uri? ->
            if (uri != null) {
                uploadingAnswerImage = true
                uploadError = ""
                val bytes = runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
                if (bytes == null) {
                    uploadingAnswerImage = false
                    uploadError = "Bild konnte nicht gelesen werden"
                } else {
                    // Same flow as the question image, but under answer_images, and the result
                    // goes into editAnswerImageUrl.
                    val ref = storage.reference.child("answer_images/${UUID.randomUUID()}.jpg")
                    ref.putBytes(bytes)
                        .addOnSuccessListener {
                            ref.downloadUrl
                                .addOnSuccessListener { url -> editAnswerImageUrl = url.toString(); uploadingAnswerImage = false }
                                .addOnFailureListener { e -> uploadError = "Upload fehlgeschlagen: ${e.message}"; uploadingAnswerImage = false }
                        }
                        .addOnFailureListener { e -> uploadError = "Upload fehlgeschlagen: ${e.message}"; uploadingAnswerImage = false }
                }
            }
        }

        // Dismissing is ignored while saving or while the question image uploads.
        AlertDialog(
            onDismissRequest = { if (!isSaving && !uploadingQuestionImage) editQuestion = null },
            confirmButton = {
                TextButton(
                    enabled = !isSaving && !uploadingQuestionImage && !uploadingAnswerImage,
                    onClick = {
                        val clean = listOf(editAnswer1, editAnswer2, editAnswer3, editAnswer4).map { it.trim() }.filter { it.isNotBlank() }
                        if (editText.isBlank() || clean.isEmpty()) {
                            uploadError = "Frage und Antworten ausfüllen"
                        } else if (editCorrect.trim() !in clean) {
                            uploadError = "Die richtige Antwort muss eine der Antworten sein"
                        } else {
                            isSaving = true
                            uploadError = ""
                            // This copy only mirrors the saved fields into the local list. Fields
                            // not listed here, such as profession and feedback, keep their loaded
                            // values.
                            val updated = question.copy(
                                question = editText.trim(),
                                answers = clean,
                                correctAnswer = editCorrect.trim(),
                                imageUrl = editImageUrl,
                                answerImageUrl = editAnswerImageUrl
                            )
                            // Only these five fields are written, so other fields of the document
                            // stay unchanged.
                            db.collection("questions").document(qId)
                                .update(mapOf("question" to updated.question, "answers" to clean, "correctAnswer" to updated.correctAnswer, "imageUrl" to editImageUrl, "answerImageUrl" to editAnswerImageUrl))
                                .addOnSuccessListener {
                                    // The local entry is replaced by id only after the server
                                    // accepted the update. This avoids a reload.
                                    questions = questions.map { entry -> if (entry.first == qId) qId to updated else entry }
                                    isSaving = false
                                    editQuestion = null
                                }
                                .addOnFailureListener { e ->
                                    isSaving = false
                                    uploadError = "Speichern fehlgeschlagen: ${e.message}"
                                }
                        }
                    }
                ) { Text(if (isSaving) "Speichert…" else "Speichern", color = PrimaryYellow) }
            },
            dismissButton = {
                TextButton(onClick = { editQuestion = null }, enabled = !isSaving && !uploadingQuestionImage) {
                    Text("Abbrechen", color = TextGray)
                }
            },
            title = { Text("Frage bearbeiten", color = TextWhite, fontSize = 18.sp, fontWeight = FontWeight.Bold) },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    OutlinedTextField(value = editText, onValueChange = { editText = it }, label = { Text("Frage") }, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(8.dp))
                    Text("Bild für Frage:", color = TextLight, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        if (uploadingQuestionImage) {
                            CircularProgressIndicator(color = PrimaryYellow, modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                        } else {
                            OutlinedButton(onClick = { imagePickerLauncher.launch("image/*") }, modifier = Modifier.weight(1f)) {
                                Text(if (!editImageUrl.isNullOrEmpty()) "Ändern" else "+ Bild", fontSize = 11.sp)
                            }
                            OutlinedButton(onClick = { showPickerForQuestion = true }, modifier = Modifier.weight(1f)) {
                                Text("Aus Pool", fontSize = 11.sp)
                            }
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    Text("Bild für Antwort:", color = TextLight, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        if (uploadingAnswerImage) {
                            CircularProgressIndicator(color = PrimaryYellow, modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                        } else {
                            OutlinedButton(onClick = { imagePickerLauncherAnswer.launch("image/*") }, modifier = Modifier.weight(1f)) {
                                Text(if (!editAnswerImageUrl.isNullOrEmpty()) "Ändern" else "+ Bild", fontSize = 11.sp)
                            }
                            OutlinedButton(onClick = { showPickerForAnswer = true }, modifier = Modifier.weight(1f)) {
                                Text("Aus Pool", fontSize = 11.sp)
                            }
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    Text("Antworten:", color = TextLight, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    OutlinedTextField(value = editAnswer1, onValueChange = { editAnswer1 = it }, label = { Text("Antwort 1") }, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(6.dp))
                    OutlinedTextField(value = editAnswer2, onValueChange = { editAnswer2 = it }, label = { Text("Antwort 2") }, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(6.dp))
                    OutlinedTextField(value = editAnswer3, onValueChange = { editAnswer3 = it }, label = { Text("Antwort 3") }, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(6.dp))
                    OutlinedTextField(value = editAnswer4, onValueChange = { editAnswer4 = it }, label = { Text("Antwort 4") }, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(6.dp))
                    Text("Richtige Antwort:", color = TextLight, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // The chips follow the current field text. Tapping one stores its trimmed
                        // text as the correct answer. If the stored correct answer matches no
                        // field, no chip is highlighted.
                        listOf(editAnswer1, editAnswer2, editAnswer3, editAnswer4).forEach { a ->
                            if (a.isNotBlank()) Box(modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(if (a.trim() == editCorrect) Color(0xFF7FC400) else CardColor).border(1.dp, if (a.trim() == editCorrect) Color(0xFF7FC400) else PrimaryYellow.copy(alpha = 0.3f), RoundedCornerShape(6.dp)).clickable { editCorrect = a.trim() }.padding(horizontal = 10.dp, vertical = 6.dp)) {
                                Text(a.trim(), color = if (a.trim() == editCorrect) Color(0xFF020702) else TextWhite, fontSize = 13.sp)
                            }
                        }
                    }
                    if (uploadError.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        Text(uploadError, color = ErrorRed, fontSize = 12.sp)
                    }
                }
            },
            containerColor = CardColor
        )

        // Bildauswahl aus dem Pool für die Frage
        if (showPickerForQuestion) {
            // Whatever the pool picker returns replaces the question image URL and closes the
            // picker.
            DiagramPoolPicker(
                question.profession, "questions",
                { f -> editImageUrl = f; showPickerForQuestion = false },
                { showPickerForQuestion = false }
            )
        }
        // Bildauswahl aus dem Pool für die Antwort
        if (showPickerForAnswer) {
            DiagramPoolPicker(
                question.profession, "answers",
                { f -> editAnswerImageUrl = f; showPickerForAnswer = false },
                { showPickerForAnswer = false }
            )
        }
    }

    // 🔥 Dialog Meldung überprüfen
    reportedQuestion?.let { (qId, question) ->
        AlertDialog(
            onDismissRequest = { reportedQuestion = null },
            confirmButton = {
                Row {
                    // All reports are removed by writing an empty list. Locally, the snapshot held
                    // by this dialog gets empty feedback, so the warning row disappears.
                    TextButton(onClick = {
                        db.collection("questions").document(qId)
                            .update("feedback", emptyList<String>())
                            .addOnSuccessListener {
                                questions = questions.map { entry -> if (entry.first == qId) qId to question.copy(feedback = emptyList()) else entry }
                                reportedQuestion = null
                            }
                    }) { Text("Meldungen entfernen", color = ErrorRed) }
                    // This switches from the report dialog to the editor for the same question.
                    TextButton(onClick = {
                        reportedQuestion = null
                        editQuestion = qId to question
                    }) { Text("Bearbeiten", color = PrimaryYellow) }
                }
            },
            dismissButton = { TextButton(onClick = { reportedQuestion = null }) { Text("Schließen", color = TextGray) } },
            title = { Text("Gemeldete Frage (${question.feedback.size})", color = ErrorRed, fontSize = 18.sp, fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    Text(question.question, color = TextWhite, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    Text("Antworten:", color = TextGray, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    question.answers.forEachIndexed { i, a -> Text("${i + 1}. $a", color = if (a == question.correctAnswer) Color(0xFF7FC400) else TextLight, fontSize = 13.sp, fontWeight = if (a == question.correctAnswer) FontWeight.Bold else FontWeight.Normal, modifier = Modifier.padding(top = 2.dp)) }
                    if (question.feedback.isNotEmpty()) {
                        Spacer(Modifier.height(12.dp))
                        Text("⚠️ Meldungen:", color = ErrorRed, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        question.feedback.forEachIndexed { i, f -> Text("${i + 1}. $f", color = TextLight, fontSize = 13.sp, modifier = Modifier.padding(top = 2.dp)) }
                    }
                }
            },
            containerColor = CardColor
        )
    }

    // deleteMessage holds the document id of the question to delete. Null means no dialog is
    // shown.
    deleteMessage?.let { msg ->
        AlertDialog(
            onDismissRequest = { deleteMessage = null },
            confirmButton = { TextButton(onClick = {
                db.collection("questions").document(msg)
                    .delete()
                    .addOnSuccessListener {
                        // The entry is removed locally only after the server delete succeeded.
                        questions = questions.filter { (id, _) -> id != msg }
                        deleteMessage = null
                    }
            }) { Text("Löschen", color = ErrorRed) } },
            dismissButton = { TextButton(onClick = { deleteMessage = null }) { Text("Abbrechen", color = TextGray) } },
            title = { Text("Frage löschen?", color = TextWhite, fontWeight = FontWeight.Bold) },
            text = { Text("Die Frage wird endgültig gelöscht.", color = TextGray) },
            containerColor = CardColor
        )
    }
    // The delete-all dialog covers only the questions loaded for this course.
    if (showInfoDialog) {
        AlertDialog(
            onDismissRequest = { showInfoDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    // Alle Fragen dieses Kurses löschen
                    for ((docId, _) in questions) {
                        // One delete is issued per loaded question without waiting for results.
                        // The local list is cleared right away whatever the outcome.
                        db.collection("questions").document(docId).delete()
                    }
                    questions = emptyList(); showInfoDialog = false
                }) { Text("Löschen", color = ErrorRed) }
            },
            dismissButton = { TextButton(onClick = { showInfoDialog = false }) { Text("Abbrechen", color = TextGray) } },
            title = { Text("Alle Fragen löschen?", color = TextWhite, fontWeight = FontWeight.Bold) },
            text = { Text("Alle ${questions.size} Fragen in \"$courseTitle\" löschen?", color = TextWhite) },
            containerColor = CardColor
        )
    }

    Column(modifier = Modifier.fillMaxSize().background(DarkBackground).padding(20.dp)) {
        Spacer(Modifier.height(16.dp))
        TextButton(onClick = { navController.popBackStack() }, contentPadding = PaddingValues(0.dp)) {
            Text("Zurück")
        }
        Spacer(Modifier.height(8.dp))
        Text(courseTitle, color = TextWhite, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("${questions.size} Fragen", color = TextGray, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Row {
                if (questions.isNotEmpty()) TextButton(onClick = { showInfoDialog = true }) { Text("Alle löschen") }
                TextButton(onClick = {
                    // Fachrichtung aus den vorhandenen Fragen übernehmen
                    val profession = questions.firstOrNull()?.second?.profession.orEmpty()
                    navController.navigate("create_question/$courseTitle/$profession")
                }) { Text("Neue Frage") }
            }
        }
        Spacer(Modifier.height(12.dp))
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
                // Leaving focus mode is final for this visit, because the handed-over focus was
                // already cleared.
                TextButton(onClick = { focusActive = false }) { Text("Anzeigen") }
            }
        } else {
            // 🔥 Durchsuchen-Feld
            OutlinedTextField(
                value = searchText,
                onValueChange = { searchText = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Frage suchen", color = TextGray) },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = TextWhite, unfocusedTextColor = TextWhite,
                    focusedBorderColor = PrimaryYellow, unfocusedBorderColor = CardBorder,
                    focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent
                )
            )
        }

        // Focus mode uses the same id-or-text match as the effect above. The search is a
        // case-insensitive substring match on the question text only.
        val filteredQuestions = when {
            focusActive -> questions.filter { (id, qu) ->
                (initialFocus.first != null && id == initialFocus.first) || qu.question == initialFocus.second
            }
            searchText.isBlank() -> questions
            else -> questions.filter { (_, q) -> q.question.contains(searchText, ignoreCase = true) }
        }

        Spacer(Modifier.height(12.dp))
        // The order matters: loading first, then an empty course, then an empty filter result, so
        // "no questions" is never reported as a search miss.
        when {
            isLoading -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = PrimaryYellow); }
            questions.isEmpty() -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("Noch keine Fragen in diesem Fach", color = TextGray, fontSize = 14.sp); }
            filteredQuestions.isEmpty() -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("Keine Frage gefunden für \"$searchText\"", color = TextGray, fontSize = 14.sp); }
            else -> LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
                // No key is given, so each row's expanded flag is tied to its position in
                // filteredQuestions.
                items(filteredQuestions) { (docId, q) ->
                    var expanded by remember { mutableStateOf(false) }
                    Box(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp).clip(RoundedCornerShape(12.dp)).background(CardColor).padding(12.dp).clickable { expanded = !expanded }) {
                        Column {
                            // Collapsed rows show at most two lines of the question.
                            Text(q.question, color = TextWhite, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = if (expanded) Int.MAX_VALUE else 2)
                            Spacer(Modifier.height(6.dp))
                            Text("✓ ${q.correctAnswer}", color = Color(0xFF7FC400), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            if (!expanded) Text("${q.answers.size} Antworten — tippen für alle", color = TextGray, fontSize = 11.sp)
                            if (expanded) {
                                Spacer(Modifier.height(4.dp))
                                q.answers.forEachIndexed { i, a -> Text("${i+1}. $a", color = if (a == q.correctAnswer) Color(0xFF7FC400) else TextLight, fontSize = 12.sp, fontWeight = if (a == q.correctAnswer) FontWeight.Bold else FontWeight.Normal, modifier = Modifier.padding(top = 2.dp)) }
                                if (q.profession.isNotEmpty()) { Spacer(Modifier.height(2.dp)); Text("Fach: ${q.profession}", color = TextGray, fontSize = 11.sp) }
                            }
                            if (q.feedback.isNotEmpty()) {
                                Spacer(Modifier.height(6.dp))
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text("⚠️ ${q.feedback.size} ", color = ErrorRed, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                    // Only the "Meldung(en)" text opens the report dialog. The
                                    // warning count next to it does not.
                                    Text("Meldung(en)", color = ErrorRed, fontSize = 11.sp, modifier = Modifier.clickable { reportedQuestion = docId to q })
                                }
                            }
                            Spacer(Modifier.height(8.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("Bearbeiten", color = PrimaryYellow, fontSize = 12.sp, modifier = Modifier.clickable {
                                    // Frage bearbeiten
                                    editQuestion = docId to q
                                }.padding(4.dp))
                                Spacer(Modifier.width(12.dp))
                                Text("Löschen", color = ErrorRed, fontSize = 12.sp, modifier = Modifier.clickable {
                                    deleteMessage = docId
                                }.padding(4.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}
