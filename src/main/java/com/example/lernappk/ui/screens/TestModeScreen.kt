package com.example.lernappk.ui.screens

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.lernappk.course.SelectedCourse
import com.example.lernappk.course.SelectedYear
import com.example.lernappk.data.model.Question
import com.example.lernappk.profession.SelectedProfession
import com.example.lernappk.quiz.AnsweredQuestionRepository
import com.example.lernappk.quiz.QuestionRepository
import com.example.lernappk.ui.theme.auraBannerLayer
import com.example.lernappk.ui.theme.errorRed
import com.example.lernappk.ui.theme.successGreen
import com.example.lernappk.ui.theme.teal
import kotlinx.coroutines.launch
import java.util.Locale

/** Schweizer Note: 5 · richtig / total + 1, auf halbe Noten gerundet, mit Dezimalkomma ("5,5"). */
fun computeSwissGrade(correct: Int, total: Int): String {
    if (total <= 0) return "1,0"
    val grade = 5.0 * correct.coerceIn(0, total) / total + 1.0
    return String.format(Locale.ROOT, "%.1f", Math.round(grade * 2) / 2.0).replace('.', ',')
}

/** Prüfung: Fragen des Kurses, Antworten im Modus "pruefung", an der Fehlergrenze nicht bestanden. */
@Composable
fun TestModeScreen(navController: NavController) {
    val co = MaterialTheme.colorScheme
    val muted = co.onBackground.copy(alpha = 0.55f)
    val scope = rememberCoroutineScope()
    val answeredRepo = remember { AnsweredQuestionRepository() }
    val maxErrors = remember { TestSettings.maxErrors }
    var questions by remember { mutableStateOf<List<Question>?>(null) }
    val currentIndex = remember { mutableStateOf(0) }
    val selectedAnswer = remember { mutableStateOf<Int?>(null) }
    val errorCount = remember { mutableStateOf(0) }
    val correctCount = remember { mutableStateOf(0) }
    val failedEarly = remember { mutableStateOf(false) }
    val testFinished = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) { QuestionRepository().loadQuestions(SelectedCourse.course) { questions = it } }

    Column(Modifier.fillMaxSize().then(auraBannerLayer(co.background)).padding(horizontal = 20.dp)) {
        Spacer(Modifier.height(20.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { navController.popBackStack() }, contentPadding = PaddingValues(0.dp)) {
                Text("← Zurück", color = muted, fontSize = 13.sp)
            }
            Text("Fehler ${errorCount.value} / $maxErrors", color = if (errorCount.value > 0) errorRed else muted, fontSize = 13.sp)
        }
        Text("Prüfung · ${SelectedCourse.course}", color = co.onBackground, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))

        val list = questions
        when {
            list == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = teal) }
            list.isEmpty() -> Text("Für diesen Kurs gibt es noch keine Fragen.", color = muted, fontSize = 15.sp)
            failedEarly.value || testFinished.value -> {
                val passed = !failedEarly.value
                Column(Modifier.fillMaxWidth().padding(top = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(if (passed) "Bestanden" else "Nicht bestanden", color = if (passed) successGreen else errorRed,
                        fontSize = 28.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(10.dp))
                    Text(
                        if (passed) "${correctCount.value} von ${list.size} richtig"
                        else "$maxErrors Fehler erreicht – versuch es nochmal.",
                        color = co.onBackground, fontSize = 16.sp
                    )
                    if (passed && TestSettings.showGrade) {
                        Spacer(Modifier.height(8.dp))
                        Text("Note ${computeSwissGrade(correctCount.value, list.size)}", color = teal, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.height(28.dp))
                    Button(
                        onClick = { navController.popBackStack() },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = teal)
                    ) { Text("Fertig", color = Color.White, fontWeight = FontWeight.Bold) }
                }
            }
            else -> {
                val i = currentIndex.value.coerceIn(0, list.lastIndex)
                val q = list[i]
                Text("Frage ${i + 1} / ${list.size}", color = muted, fontSize = 13.sp)
                Spacer(Modifier.height(12.dp))
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    AnswerOptions(q, selectedAnswer.value) { idx ->
                        if (selectedAnswer.value == null) {
                            selectedAnswer.value = idx
                            val ok = idx == q.correctAnswer
                            if (ok) correctCount.value++ else errorCount.value++
                            answeredRepo.saveAnswer(q, SelectedCourse.course, SelectedProfession.profession,
                                SelectedYear.year, ok, mode = "pruefung", userAnswer = q.answers.getOrNull(idx))
                            scope.launch {
                                advanceTestMode(ok, maxErrors, list, errorCount, failedEarly, currentIndex,
                                    selectedAnswer, testFinished, correctCount)
                            }
                        }
                    }
                }
            }
        }
    }
}
