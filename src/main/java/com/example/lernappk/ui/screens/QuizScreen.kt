/*
 * Runs a multiple-choice quiz over either the selected course's questions or a practice round
 * handed over by TrainingSession, and records answers, XP and level changes. QuizScreen holds all
 * quiz state in remembered values. Its answer() drops repeated input, measures answer time and
 * launches answerFeedbackAndAdvance, which receives that state to update. For normal quizzes,
 * saveProgress stores the course, next index, score and answers in the quiz_progress preferences,
 * and the load effect resumes from them when the same course opens again. flushXp turns score not
 * yet granted into XP, with granted[0] as the shared watermark that keeps points from counting
 * twice.
 */
package com.example.lernappk.ui.screens

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.example.lernappk.achievement.Achievement
import com.example.lernappk.course.SelectedCourse
import com.example.lernappk.course.SelectedYear
import com.example.lernappk.data.model.Question
import com.example.lernappk.data.user.Presence
import com.example.lernappk.data.user.RankSystem
import com.example.lernappk.data.user.UserRepository
import com.example.lernappk.event.EventManager
import com.example.lernappk.profession.SelectedProfession
import com.example.lernappk.quest.QuestRepository
import com.example.lernappk.quiz.AnsweredQuestionRepository
import com.example.lernappk.quiz.QuestionRepository
import com.example.lernappk.quiz.TrainingSession
import com.example.lernappk.ui.components.LevelUpData
import com.example.lernappk.ui.components.LevelUpDialog
import com.example.lernappk.ui.theme.auraBannerLayer
import com.example.lernappk.ui.theme.errorRed
import com.example.lernappk.ui.theme.successGreen
import com.example.lernappk.ui.theme.teal
import com.example.lernappk.ui.util.ScreenshotProtection
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/** Eigene Datei für den Quiz-Fortschritt: AnswerFeedback leert sie am Quiz-Ende ganz. */
internal const val QUIZ_PREFS = "quiz_progress"

/** Schneller beantwortet gilt als geraten: keine Punkte, Serie weg. */
internal const val MIN_ANSWER_MS = 1500L

/** Speichert eine Quiz-Antwort (Modus "quiz") zum Kurs der Frage, sonst zur Auswahl. */
internal fun persistAnswer(repo: AnsweredQuestionRepository, q: Question, ok: Boolean, idx: Int) {
    // A blank course on the question means it belongs to the current selection, so course and year
    // come from SelectedCourse and SelectedYear; otherwise the question's own year is used. A
    // timeout passes idx -1, which getOrNull turns into a null user answer.
    repo.saveAnswer(
        q, q.course.ifBlank { SelectedCourse.course }, q.profession.ifBlank { SelectedProfession.profession },
        if (q.course.isBlank()) SelectedYear.year else q.year, ok, mode = "quiz", userAnswer = q.answers.getOrNull(idx)
    )
}

/** Merkt sich Kurs, nächste Frage, Punkte und Antworten; eine Übungsrunde wird nicht fortgesetzt. */
internal fun saveProgress(
    trainingActive: Boolean, prefs: SharedPreferences, next: Int, score: Int, answered: Map<Int, Int>
) {
    // Practice rounds leave the stored progress untouched, so the load effect can only resume a
    // normal course quiz.
    if (trainingActive) return
    prefs.edit()
        .putString("course", SelectedCourse.course)
        .putInt("index", next)
        .putInt("score", score)
        .putString("answered", answered.entries.joinToString(",") { "${it.key}:${it.value}" })
        .apply()
}

/**
 * Schreibt die noch nicht gutgeschriebenen Punkte als XP gut (mal dem Event-Multiplikator) und
 * merkt sich den Stand in granted[0], damit nichts doppelt zählt; steigt das Level, wird
 * currentLevel erhöht.
 */
internal fun flushXp(
    granted: IntArray, trainingActive: Boolean, prefs: SharedPreferences,
    score: MutableState<Int>, currentLevel: MutableState<Int>
) {
    // For example, score 30 with granted[0] at 20 gives a delta of 10, and with a multiplier of
    // 1.5 that becomes 15 XP after rounding.
    val delta = score.value - granted[0]
    if (delta <= 0) return
    // The watermark moves before the asynchronous XP write, so an immediate second call sees a
    // delta of 0 and grants nothing again.
    granted[0] = score.value
    // The watermark is stored only for normal quizzes, so a resumed quiz restores it and does not
    // grant the saved score again.
    if (!trainingActive) prefs.edit().putInt("granted", granted[0]).apply()
    UserRepository().addXp((delta * EventManager.xpMult()).roundToInt()) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return@addXp
        FirebaseFirestore.getInstance().collection("users").document(uid).get()
            .addOnSuccessListener { doc ->
                val level = (doc.getLong("level") ?: 1L).toInt()
                // This only ever raises the level; a stored level that is lower or equal leaves
                // the state unchanged. A raise triggers the level effect in QuizScreen.
                if (level > currentLevel.value) currentLevel.value = level
            }
    }
}

@Composable
fun QuizScreen(navController: NavController) {
    ScreenshotProtection()
    val co = MaterialTheme.colorScheme
    val muted = co.onBackground.copy(alpha = 0.55f)
    val context = LocalContext.current
    // This is the same preferences file that saveProgress and flushXp write to.
    val prefs = remember { context.getSharedPreferences(QUIZ_PREFS, Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()
    val questRepo = remember { QuestRepository() }
    val answeredRepo = remember { AnsweredQuestionRepository() }

    // Die Übungsrunde wird beim Start übernommen; consume() beendet sie danach.
    val trainingActive = remember { TrainingSession.active }
    val isRetryMode = remember { mutableStateOf(trainingActive && TrainingSession.retryMode) }
    val questions = remember { mutableStateOf<List<Question>>(emptyList()) }
    var loaded by remember { mutableStateOf(false) }
    val currentQuestionIndex = remember { mutableStateOf(0) }
    val selectedAnswer = remember { mutableStateOf<Int?>(null) }
    val score = remember { mutableStateOf(0) }
    val consecutiveCorrect = remember { mutableStateOf(0) }
    val wrongQuestions = remember { mutableStateOf<List<Question>>(emptyList()) }
    // Maps each question index to the chosen answer index; -1 marks an expired timer.
    var answered by remember { mutableStateOf<Map<Int, Int>>(emptyMap()) }
    // A one-element array, so flushXp can move the watermark in place across calls without causing
    // recomposition.
    val granted = remember { IntArray(1) }
    // The level stays 0 until the Firestore read returns. lastLevel also starts at 0, so that
    // first value never counts as a level-up.
    val currentLevel = remember { mutableStateOf(0) }
    var lastLevel by remember { mutableStateOf(0) }
    val newAchievement = remember { mutableStateOf<Achievement?>(null) }
    val quizFinished = remember { mutableStateOf(false) }
    var levelUp by remember { mutableStateOf<LevelUpData?>(null) }
    var confirmLeave by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // The level read runs alongside question loading and does not hold back the loaded flag.
        FirebaseAuth.getInstance().currentUser?.uid?.let { uid ->
            FirebaseFirestore.getInstance().collection("users").document(uid).get()
                .addOnSuccessListener { doc -> currentLevel.value = (doc.getLong("level") ?: 1L).toInt() }
        }
        if (trainingActive) {
            questions.value = TrainingSession.consume()
            loaded = true
        } else QuestionRepository().loadQuestions(SelectedCourse.course) { list ->
            questions.value = list
            // Index 0 means nothing was answered yet, and an index at or past the list size cannot
            // be resumed, so both cases fall through to clearing the file. For example, a saved
            // index of 5 resumes a 12-question list at question 6.
            val index = prefs.getInt("index", 0)
            // Ein unterbrochenes Quiz desselben Kurses geht bei der nächsten Frage weiter.
            if (prefs.getString("course", null) == SelectedCourse.course && index in 1 until list.size) {
                currentQuestionIndex.value = index
                score.value = prefs.getInt("score", 0)
                granted[0] = prefs.getInt("granted", 0)
                // An empty stored string splits into one empty element, which has no colon pair
                // and is dropped by mapNotNull.
                answered = prefs.getString("answered", "").orEmpty().split(",").mapNotNull {
                    val p = it.split(":")
                    if (p.size == 2) p[0].toInt() to p[1].toInt() else null
                }.toMap()
            } else prefs.edit().clear().apply()
            loaded = true
        }
    }
    DisposableEffect(Unit) {
        // Publishes the course as the user's current activity while this screen is composed, and
        // clears it on leaving.
        Presence.activity = SelectedCourse.course
        onDispose { Presence.activity = "" }
    }
    // FlushXpOnDispose receives the same granted array, mode, preferences, score and level state
    // that flushXp works on, and its result becomes this effect's dispose handler.
    DisposableEffect(Unit) { FlushXpOnDispose(granted, trainingActive, prefs, score, currentLevel) }
    LaunchedEffect(currentLevel.value) {
        val old = lastLevel
        val new = currentLevel.value
        // A dialog appears only for a rise from a known level: going from 4 to 5 shows it, while 0
        // to 5 on the first read does not. The rank flag is true when the two levels map to
        // different ranks.
        if (old in 1 until new) {
            val rank = RankSystem.rankForLevel(new)
            levelUp = LevelUpData(new, rank != RankSystem.rankForLevel(old), rank)
        }
        lastLevel = new
    }

    // Recomputed whenever the question index or the list changes, so it holds the moment the
    // current question was first shown.
    val shownAtMs = remember(currentQuestionIndex.value, questions.value) { SystemClock.elapsedRealtime() }
    fun answer(idx: Int) {
        // A second tap, or a timer expiry after a tap, is ignored because the first answer has
        // already been recorded.
        if (selectedAnswer.value != null || quizFinished.value) return
        val i = currentQuestionIndex.value
        val q = questions.value.getOrNull(i) ?: return
        selectedAnswer.value = idx
        val newAnswered = answered + (i to idx)
        answered = newAnswered
        // A question shown at 10 000 ms and answered at 11 200 ms gives 1200 ms, under
        // MIN_ANSWER_MS, so the answer counts as tooFast.
        val tooFast = SystemClock.elapsedRealtime() - shownAtMs < MIN_ANSWER_MS
        scope.launch {
            answerFeedbackAndAdvance(
                idx, q, questRepo, tooFast, newAnswered, trainingActive, prefs, answeredRepo,
                score, consecutiveCorrect, isRetryMode, wrongQuestions, currentQuestionIndex, questions,
                selectedAnswer, granted, currentLevel, newAchievement, quizFinished
            )
        }
    }

    // Zeitlimit je Frage (QuizSettings): abgelaufen zählt als falsche Antwort.
    var secondsLeft by remember { mutableStateOf(QuizSettings.timerSeconds) }
    // The countdown starts only once questions are loaded, and the keyed effect restarts it for
    // each new question.
    if (QuizSettings.timerEnabled && loaded) {
        LaunchedEffect(currentQuestionIndex.value, questions.value) {
            secondsLeft = QuizSettings.timerSeconds
            while (secondsLeft > 0) { delay(1000); secondsLeft-- }
            // On expiry the screen submits -1, which is not the index of any answer option.
            answer(-1)
        }
    }

    // While a quiz with questions is running, the back press asks for confirmation; once finished
    // or empty, system back works normally.
    BackHandler(enabled = !quizFinished.value && questions.value.isNotEmpty()) { confirmLeave = true }

    Column(
        modifier = Modifier.fillMaxSize().then(auraBannerLayer(co.background)).padding(horizontal = 20.dp)
    ) {
        Spacer(Modifier.height(20.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            TextButton(
                onClick = { if (quizFinished.value || questions.value.isEmpty()) navController.popBackStack() else confirmLeave = true },
                contentPadding = PaddingValues(0.dp)
            ) { Text("← Zurück", color = muted, fontSize = 13.sp) }
            Text("${score.value} XP", color = teal, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Text(
            (if (isRetryMode.value) "Schwächen · " else "") + SelectedCourse.course,
            color = co.onBackground, fontSize = 22.sp, fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(12.dp))

        val list = questions.value
        when {
            !loaded -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = teal) }
            list.isEmpty() -> Text("Für diesen Kurs gibt es noch keine Fragen.", color = muted, fontSize = 15.sp)
            // The correct count is the list size minus the wrong questions collected during the
            // round.
            quizFinished.value -> QuizResult(
                correct = list.size - wrongQuestions.value.size, total = list.size, score = score.value,
                onDone = { navController.popBackStack() }
            )
            else -> {
                // The index is clamped so that an index moved past the last question cannot throw
                // before quizFinished is set.
                val i = currentQuestionIndex.value.coerceIn(0, list.lastIndex)
                val q = list[i]
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("Frage ${i + 1} / ${list.size}", color = muted, fontSize = 13.sp)
                    if (QuizSettings.timerEnabled) Text("⏱ $secondsLeft s", color = if (secondsLeft <= 5) errorRed else muted, fontSize = 13.sp)
                }
                Spacer(Modifier.height(6.dp))
                // The bar counts completed questions, so on question 3 of 10 it shows 0.2.
                LinearProgressIndicator(progress = { i.toFloat() / list.size }, modifier = Modifier.fillMaxWidth(), color = teal)
                Spacer(Modifier.height(16.dp))
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    if (q.imageUrl.isNotBlank()) {
                        AsyncImage(
                            model = q.imageUrl, contentDescription = null, contentScale = ContentScale.Fit,
                            modifier = Modifier.fillMaxWidth().heightIn(max = 200.dp)
                        )
                        Spacer(Modifier.height(12.dp))
                    }
                    AnswerOptions(q, selectedAnswer.value) { answer(it) }
                }
            }
        }
    }

    // The confirm button only closes the dialog and the quiz continues. The dismiss button leaves
    // by popping the screen, which disposes the effects above.
    if (confirmLeave) {
        AlertDialog(
            onDismissRequest = { confirmLeave = false },
            title = { Text("Quiz verlassen?", fontWeight = FontWeight.Bold) },
            text = { Text("Deine Punkte werden gutgeschrieben, das Quiz geht beim nächsten Mal weiter.") },
            confirmButton = {
                Button(
                    onClick = { confirmLeave = false },
                    colors = ButtonDefaults.buttonColors(containerColor = teal),
                    content = ComposableSingletonsQuizScreenKt.keepGoingLabel
                )
            },
            dismissButton = {
                TextButton(onClick = { confirmLeave = false; navController.popBackStack() }) { Text("Verlassen", color = muted) }
            }
        )
    }
    // Shown whenever newAchievement holds a value; closing the dialog clears it again.
    newAchievement.value?.let { ach ->
        AlertDialog(
            onDismissRequest = { newAchievement.value = null },
            title = { Text("Neues Abzeichen: ${ach.title}", fontWeight = FontWeight.Bold) },
            text = { Text(ach.description) },
            confirmButton = {
                Button(
                    onClick = { newAchievement.value = null },
                    colors = ButtonDefaults.buttonColors(containerColor = teal),
                    content = ComposableSingletonsQuizScreenKt.achievementOkLabel
                )
            }
        )
    }
    // Dismissing the level-up dialog clears levelUp, and a later level rise sets it again.
    levelUp?.let { LevelUpDialog(it) { levelUp = null } }
}

/** Frage und Antwortkarten; nach der Wahl ist die richtige grün, eine falsch gewählte rot. */
@Composable
internal fun AnswerOptions(q: Question, chosen: Int?, onPick: (Int) -> Unit) {
    val co = MaterialTheme.colorScheme
    Text(q.question, color = co.onBackground, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, lineHeight = 25.sp)
    Spacer(Modifier.height(18.dp))
    q.answers.forEachIndexed { idx, text ->
        val fill = when {
            chosen == null -> co.surface
            // This is checked before chosen, so a correct pick turns green rather than red.
            idx == q.correctAnswer -> successGreen.copy(alpha = 0.25f)
            idx == chosen -> errorRed.copy(alpha = 0.25f)
            else -> co.surface
        }
        Card(
            onClick = { onPick(idx) },
            modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = fill),
            border = BorderStroke(1.dp, co.onBackground.copy(alpha = 0.08f))
        ) {
            Text(text, color = co.onSurface, fontSize = 15.sp, modifier = Modifier.padding(16.dp))
        }
    }
}

/** Auswertung am Quiz-Ende. */
@Composable
private fun QuizResult(correct: Int, total: Int, score: Int, onDone: () -> Unit) {
    val co = MaterialTheme.colorScheme
    Column(Modifier.fillMaxWidth().padding(top = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Quiz beendet", color = co.onBackground, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        Text("$correct von $total richtig", color = co.onBackground, fontSize = 18.sp)
        Spacer(Modifier.height(4.dp))
        Text("+$score XP", color = teal, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(28.dp))
        Button(
            onClick = onDone,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = teal),
            content = ComposableSingletonsQuizScreenKt.continueLabel
        )
    }
}
