/*
 * Shows a course hub for the selection held in SelectedCourse, SelectedProfession and
 * SelectedYear, with one card per activity that navigates to its screen. Practice rounds (weak
 * questions and the QV mix) load their questions first and go through startTraining. startTraining
 * hands the questions to QuizScreen through TrainingSession, or shows a hint when none were found.
 * The timer card writes its choices straight into QuizSettings, which QuizScreen reads for its
 * countdown.
 */
package com.example.lernappk.ui.screens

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.lernappk.course.CourseRepository
import com.example.lernappk.course.SelectedCourse
import com.example.lernappk.course.SelectedYear
import com.example.lernappk.course.buildLehrjahrKey
import com.example.lernappk.data.model.Question
import com.example.lernappk.profession.SelectedProfession
import com.example.lernappk.quest.QuestRepository
import com.example.lernappk.quiz.AnsweredQuestionRepository
import com.example.lernappk.quiz.QuestionRepository
import com.example.lernappk.quiz.TrainingSession
import com.example.lernappk.ui.Illu
import com.example.lernappk.ui.components.BackTitleHeader
import com.example.lernappk.ui.components.BilderGalerieDialog
import com.example.lernappk.ui.components.galerieFolderFuer
import com.example.lernappk.ui.navigation.Routes
import com.example.lernappk.ui.theme.auraBannerLayer
import com.example.lernappk.ui.theme.teal

/** Übersicht eines Kurses: Quiz, Karteikarten, Prüfung, Schwächen, Duell, Dossier, Bilder, Timer. */
@Composable
fun QuizStartScreen(navController: NavController) {
    val co = MaterialTheme.colorScheme
    val muted = co.onBackground.copy(alpha = 0.55f)
    val course = SelectedCourse.course
    val profession = SelectedProfession.profession
    val year = SelectedYear.year
    // Year 0 stands for the QV selection; other values show as an apprenticeship year, so 2 gives
    // "2. Lehrjahr".
    val yearLabel = if (year == 0) "QV" else "$year. Lehrjahr"
    // This is null when galerieFolderFuer has no folder for this course, which hides the picture
    // card and its dialog.
    val folder = galerieFolderFuer(course)
    // These local copies mirror QuizSettings so the switch and buttons recompose, and every change
    // writes to both.
    var timerOn by remember { mutableStateOf(QuizSettings.timerEnabled) }
    var timerSeconds by remember { mutableStateOf(QuizSettings.timerSeconds) }
    var galerie by remember { mutableStateOf(false) }
    // An empty hint adds no item; once set, the hint stays until the screen leaves the
    // composition.
    var hint by remember { mutableStateOf("") }

    // Eine Übungsrunde (Schwächen, QV-Mix) übergibt ihre Fragen über TrainingSession.
    fun startTraining(qs: List<Question>, retry: Boolean, empty: String) {
        // An empty list only shows the given message and stays on this screen.
        if (qs.isEmpty()) { hint = empty; return }
        // Only weak-question rounds count towards the weakTrained statistic.
        if (retry) QuestRepository().bumpStat("weakTrained")
        // This must run before navigating, because QuizScreen reads TrainingSession.active once,
        // at its first composition.
        TrainingSession.start(qs, retry)
        navController.navigate(Routes.Quiz.route)
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().then(auraBannerLayer(co.background)),
        contentPadding = PaddingValues(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Column {
                // The subtitle joins profession and year label, so year 0 ends in "· QV".
                BackTitleHeader({ navController.popBackStack() }, "$profession · $yearLabel", course)
                Spacer(Modifier.height(14.dp))
            }
        }
        item {
            // This card starts no TrainingSession, so QuizScreen loads the course questions and
            // may resume stored progress.
            HubCard("Quiz starten", "Fragen beantworten, XP sammeln", "quiz") { navController.navigate(Routes.Quiz.route) }
        }
        item { HubCard("Karteikarten", "Frage vorne, Antwort hinten", "karteikarten") { navController.navigate("flashcards") } }
        item { HubCard("Prüfung", "Mit Fehlergrenze und Note", "checkliste") { navController.navigate("test_setup") } }
        item {
            HubCard("Schwächen trainieren", "Deine zuletzt falsch beantworteten Fragen", "training") {
                // The load is asynchronous; its callback either starts the round or sets the hint.
                AnsweredQuestionRepository().loadWrongQuestions(course, profession) {
                    startTraining(it, retry = true, empty = "Keine Schwächen in diesem Kurs – stark!")
                }
            }
        }
        // Offered only for the QV selection. It loads all year-0 courses of the profession, then
        // the questions of every course title in one call.
        if (year == 0) item {
            HubCard("QV-Mix", "Fragen aus allen QV-Kursen gemischt", "quiz") {
                CourseRepository().loadCourses(profession, 0) { courses ->
                    QuestionRepository().loadQuestionsMulti(courses.map { it.title }) {
                        startTraining(it, retry = false, empty = "Für das QV gibt es noch keine Fragen.")
                    }
                }
            }
        }
        item {
            HubCard("1v1 Duell", "Fordere jemanden in diesem Kurs heraus", "rangliste") {
                // The duel route gets the same key that buildLehrjahrKey builds for access checks,
                // plus the visible year label.
                navController.navigate(Routes.Duel.createRoute(buildLehrjahrKey(profession, year), yearLabel))
            }
        }
        item { HubCard("Dossier", "Deine Notizen, Fotos und Lerndoku", "dossier") { navController.navigate("dossier") } }
        if (folder != null) item { HubCard("Wichtige Bilder", "Bildersammlung zum Kurs", "foto") { galerie = true } }
        if (hint.isNotEmpty()) item { Text(hint, color = teal, fontSize = 13.sp) }
        item {
            Card(
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = co.surface),
                border = BorderStroke(1.dp, co.onBackground.copy(alpha = 0.08f)),
                modifier = Modifier.fillMaxWidth()
            ) {
                Column(Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("Timer im Quiz", color = co.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            Text("Zeitlimit pro Frage", color = muted, fontSize = 12.sp)
                        }
                        Switch(
                            checked = timerOn,
                            onCheckedChange = { timerOn = it; QuizSettings.timerEnabled = it },
                            colors = SwitchDefaults.colors(checkedTrackColor = teal)
                        )
                    }
                    if (timerOn) {
                        Spacer(Modifier.height(10.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The choices are fixed, so a stored duration other than these three
                            // leaves no card highlighted.
                            listOf(15, 30, 60).forEach { s ->
                                val sel = s == timerSeconds
                                Card(
                                    onClick = { timerSeconds = s; QuizSettings.timerSeconds = s },
                                    shape = RoundedCornerShape(12.dp),
                                    colors = CardDefaults.cardColors(containerColor = if (sel) teal else co.background),
                                    modifier = Modifier.weight(1f)
                                ) {
                                    Box(Modifier.fillMaxWidth().padding(vertical = 10.dp), contentAlignment = Alignment.Center) {
                                        Text("$s s", color = if (sel) Color.White else co.onSurface, fontWeight = FontWeight.Bold)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        item { Spacer(Modifier.height(12.dp)) }
    }
    // folder is checked again here because the dialog takes a non-null folder.
    if (galerie && folder != null) BilderGalerieDialog(folder) { galerie = false }
}

/**
 * A full-width tappable row with an illustration, title, subtitle and arrow. The illu key goes to
 * Illu at size 40 with corner radius 10, and the whole card triggers onClick.
 */
@Composable
private fun HubCard(title: String, sub: String, illu: String, onClick: () -> Unit) {
    val co = MaterialTheme.colorScheme
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = co.surface),
        border = BorderStroke(1.dp, co.onBackground.copy(alpha = 0.08f))
    ) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Illu(illu, size = 40, radius = 10)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(title, color = co.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(sub, color = co.onBackground.copy(alpha = 0.55f), fontSize = 12.sp)
            }
            Text("→", color = teal, fontSize = 18.sp)
        }
    }
}
