package com.example.lernappk.admin

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import com.example.lernappk.data.model.Question
import com.example.lernappk.quiz.QuestionRepository
import com.example.lernappk.ui.theme.cardColor
import com.example.lernappk.ui.theme.darkBackground
import com.example.lernappk.ui.theme.errorRed
import com.example.lernappk.ui.theme.primaryYellow
import com.example.lernappk.ui.theme.successGreen
import com.example.lernappk.ui.theme.textGray
import com.example.lernappk.ui.theme.textWhite
import com.example.lernappk.util.adminGate
import com.google.firebase.storage.FirebaseStorage

/**
 * Admin: eine neue Frage für einen Kurs. Fragetext, Bild, Antwort-Bild, vier Antworten; A–D
 * markiert die richtige (gespeichert als Index). Nach dem Speichern bleibt der Screen für die
 * nächste Frage offen.
 */
@Composable
fun AddQuestionScreen(navController: NavHostController, course: String, profession: String, year: Int) {
    if (!adminGate(navController)) return
    val context = LocalContext.current
    val storage = remember { FirebaseStorage.getInstance() }
    val questionText = remember { mutableStateOf("") }
    val answers = remember { List(4) { mutableStateOf("") } }
    val correctIndex = remember { mutableStateOf(0) }
    val imageUrl = remember { mutableStateOf("") }
    val imageUploading = remember { mutableStateOf(false) }
    val answerImageUrl = remember { mutableStateOf("") }
    val answerImageUploading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    val submitted = remember { mutableStateOf(false) }

    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        onQuestionImagePicked(context, storage, imageUploading, errorMessage, imageUrl, uri)
    }
    val answerImagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        onAnswerImagePicked(context, storage, answerImageUploading, errorMessage, answerImageUrl, uri)
    }

    fun save() {
        val options = answers.map { it.value.trim() }
        val clean = options.filter { it.isNotBlank() }
        when {
            questionText.value.isBlank() || clean.size < 2 -> errorMessage.value = "Frage und mindestens zwei Antworten ausfüllen"
            options[correctIndex.value].isBlank() -> errorMessage.value = "Die richtige Antwort muss ausgefüllt sein"
            else -> {
                // Blank fields are dropped, so the index counts the filled answers before the marked one.
                QuestionRepository().uploadQuestions(listOf(Question(
                    // "-" stands for a course whose questions name no profession yet.
                    profession = if (profession == "-") "" else profession,
                    year = year,
                    course = course,
                    question = questionText.value.trim(),
                    answers = clean,
                    correctAnswer = options.take(correctIndex.value).count { it.isNotBlank() },
                    imageUrl = imageUrl.value,
                    answerImageUrl = answerImageUrl.value
                )))
                questionText.value = ""
                answers.forEach { it.value = "" }
                correctIndex.value = 0
                imageUrl.value = ""
                answerImageUrl.value = ""
                errorMessage.value = ""
                setSubmitted(submitted, true)
            }
        }
    }

    Column(
        Modifier.fillMaxSize().background(darkBackground).verticalScroll(rememberScrollState()).padding(20.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { navController.popBackStack() }) {
                Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "Zurück", tint = textWhite)
            }
            Text("Neue Frage", color = textWhite, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
        Text("$course  ·  " + if (year == 0) "QV" else "$year. Lehrjahr", color = textGray, fontSize = 13.sp)
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(
            value = questionText.value,
            onValueChange = { questionText.value = it; setSubmitted(submitted, false) },
            placeholder = { Text(text = "Frage eingeben...", color = textGray) },
            minLines = 2,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(12.dp))
        ImagePick("BILD", imageUrl, imageUploading) { imagePicker.launch("image/*") }
        ImagePick("ANTWORT-BILD (nur Karteikarten)", answerImageUrl, answerImageUploading) { answerImagePicker.launch("image/*") }
        Card(shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = cardColor)) {
            Text(text =
                "Tippe auf A, B, C oder D um die richtige Antwort zu markieren (grün = richtig)", modifier
                = Modifier.padding(12.dp), color = textGray, fontSize = 12.sp)
        }
        listOf("A", "B", "C", "D").forEachIndexed { index, label ->
            val isSelected = correctIndex.value == index
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 4.dp)) {
                Card(
                    onClick = { correctIndex.value = index },
                    shape = RoundedCornerShape(8.dp),
                    colors = CardDefaults.cardColors(containerColor = if (isSelected) successGreen else cardColor),
                    modifier = Modifier.size(40.dp)
                ) {
                    Text(label, color = textWhite, fontWeight = FontWeight.Bold, modifier = Modifier.padding(12.dp))
                }
                Spacer(Modifier.width(10.dp))
                OutlinedTextField(
                    value = answers[index].value,
                    onValueChange = { answers[index].value = it },
                    label = { Text("Antwort $label") },
                    singleLine = true,
                    modifier = Modifier.weight(1f)
                )
            }
        }
        if (errorMessage.value.isNotEmpty()) Text(errorMessage.value, color = errorRed, fontSize = 13.sp)
        Spacer(Modifier.height(12.dp))
        Button(
            onClick = { save() },
            enabled = !imageUploading.value && !answerImageUploading.value,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = primaryYellow)
        ) { Text("Frage speichern") }
        if (isSubmitted(submitted)) Text("Frage gespeichert ✓", color = successGreen, fontSize = 13.sp)
    }
}

/** Bild-Vorschau mit Entfernen, oder der Knopf zur Galerie; während des Uploads ein Spinner. */
@Composable
private fun ImagePick(title: String, url: MutableState<String>, uploading: MutableState<Boolean>, pick: () -> Unit) {
    Text(title, color = textGray, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(6.dp))
    when {
        uploading.value -> CircularProgressIndicator(color = primaryYellow, modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        url.value.isNotEmpty() -> {
            AsyncImage(model = url.value, contentDescription = title, contentScale = ContentScale.Fit, modifier = Modifier.fillMaxWidth().height(140.dp))
            TextButton(onClick = { url.value = "" }) {
                Text(text = "Bild entfernen", color = errorRed, fontSize = 13.sp)
            }
        }
        else -> Button(onClick = pick, shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = cardColor)) {
            Text(text = "Bild aus Galerie wählen", color = textWhite, fontWeight = FontWeight.Bold)
        }
    }
    Spacer(Modifier.height(12.dp))
}
