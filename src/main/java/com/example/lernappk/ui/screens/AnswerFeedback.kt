/*
 * After an 800 ms pause, scores one answered question by persisting it, bumping quest stats and
 * updating score and streak in the MutableState holders it shares with the quiz screen. It then
 * either advances to the next question, saving progress first, or finishes the run. Finishing
 * flushes course XP, stores the quiz history, records time-of-day and mastery stats, clears the
 * prefs outside training and checks achievements against the Firestore user document. It must run
 * inside a coroutine.
 */
package com.example.lernappk.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.example.lernappk.achievement.Achievement
import com.example.lernappk.achievement.AchievementManager
import com.example.lernappk.course.SelectedCourse
import com.example.lernappk.data.model.Question
import com.example.lernappk.event.EventManager
import com.example.lernappk.profession.SelectedProfession
import com.example.lernappk.quest.QuestRepository
import com.example.lernappk.quiz.AnsweredQuestionRepository
import com.example.lernappk.quiz.QuizHistoryRepository
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.delay

/** Aktualisiert Stats + Kurs-XP, wertet Aufgabe/Quiz aus, checkt Achievements. */
internal suspend fun answerFeedbackAndAdvance(
    idx: Int, q: Question, questRepo: QuestRepository, tooFast: Boolean,
    newAnswered: Map<Int, Int>,
    trainingActive: Boolean, prefs: SharedPreferences, answeredRepo: AnsweredQuestionRepository,
    score: MutableState<Int>, consecutiveCorrect: MutableState<Int>,
    isRetryMode: MutableState<Boolean>, wrongQuestions: MutableState<List<Question>>,
    currentQuestionIndex: MutableState<Int>, questions: MutableState<List<Question>>,
    selectedAnswer: MutableState<Int?>,
    granted: IntArray, currentLevel: MutableState<Int>,
    newAchievement: MutableState<Achievement?>,
    quizFinished: MutableState<Boolean>,
) {
    // Kurze Pause, damit die Antwort-Rückmeldung sichtbar bleibt
    delay(800)
    // Correctness is a plain index comparison, so idx must use the same numbering as
    // q.correctAnswer.
    val isCorrect = idx == q.correctAnswer
    persistAnswer(answeredRepo, q, isCorrect, idx)
    questRepo.incStat("qAnswered")
    if (isCorrect) {
        // A correct answer given too fast earns nothing and resets the streak, yet it is not added
        // to wrongQuestions.
        if (tooFast) consecutiveCorrect.value = 0
        else {
            // Example: three normal correct answers give score 30 and consecutiveCorrect 3. During
            // a lucky event, each one has a 20% chance of 3 extra points.
            score.value += 10
            consecutiveCorrect.value++
            if (EventManager.isLucky() && Math.random() < 0.2) score.value += 3
            questRepo.incStat("qCorrect")
            // In retry mode, each properly earned correct answer counts as a fixed weak question.
            if (isRetryMode.value) questRepo.incStat("weakFixed")
            questRepo.reportBest("qStreakBest", consecutiveCorrect.value)
        }
    } else {
        // Assigning a new list, rather than changing the old one, is what the state holder
        // registers as a change.
        wrongQuestions.value = wrongQuestions.value + q
        consecutiveCorrect.value = 0
    }

    // With an empty list, lastIndex is -1, so the quiz goes straight to the finishing branch.
    if (currentQuestionIndex.value < (questions.value.lastIndex)) {
        val next = currentQuestionIndex.value + 1
        // saveProgress receives the next index, so the stored position points at the question not
        // yet answered.
        saveProgress(trainingActive, prefs, next, score.value, newAnswered)
        currentQuestionIndex.value = next
        selectedAnswer.value = null
    } else {
        // Quiz-/Übungs-Ende: Kurs-XP gutschreiben und Quiz-Statistik
        flushXp(granted, trainingActive, prefs, score, currentLevel)
        QuizHistoryRepository().saveResult(
            SelectedCourse.course, SelectedProfession.profession,
            score.value, questions.value.size, wrongQuestions.value
        )
        // Example: five questions with none wrong need a score of at least 50. A too-fast answer
        // leaves the score at 40 plus any lucky bonuses.
        if (questions.value.isNotEmpty() && wrongQuestions.value.isEmpty() && score.value >= questions.value.size * 10) questRepo.bumpStat("perfectQuiz")
        if (score.value > 0) {
            // Uses the device's local time: before 7:00 counts as earlyBird, and from 22:00 on
            // counts as nightOwl.
            val c = java.util.Calendar.getInstance()
            val h = c.get(java.util.Calendar.HOUR_OF_DAY)
            val wd = c.get(java.util.Calendar.DAY_OF_WEEK)
            if (h < 7) questRepo.bumpStat("earlyBird")
            if (h >= 22) questRepo.bumpStat("nightOwl")
            if (wd == java.util.Calendar.SATURDAY || wd == java.util.Calendar.SUNDAY) questRepo.bumpStat("weekendLearn")
        }
        questRepo.markLearnDay()
        if (!isRetryMode.value) questRepo.reportCourseMastery(SelectedCourse.course)
        questRepo.checkQuests()
        // clear() empties this whole prefs file: the quiz passes its own (QUIZ_PREFS).
        if (!trainingActive) prefs.edit().clear().apply()
        // Only runs for signed-in users. The read is asynchronous, so the achievement check and
        // the quizCount update run after quizFinished is set. The passed totals add this run's
        // score and count to the stored values.
        FirebaseAuth.getInstance().currentUser?.uid?.let { uid ->
            FirebaseFirestore.getInstance().collection("users").document(uid)
                .get()
                .addOnSuccessListener { doc ->
                    AchievementManager.checkAndAward(
                        score.value, questions.value.size,
                        (doc.getLong("xp") ?: 0L).toInt() + score.value,
                        (doc.getLong("streak") ?: 0L).toInt(),
                        (doc.getLong("quizCount") ?: 0L).toInt() + 1,
                        (doc.getLong("level") ?: 1L).toInt(),
                        isRetryMode.value
                    ) { ach -> newAchievement.value = ach }
                    // Writes back the count read above plus one, not an atomic increment.
                    FirebaseFirestore.getInstance().collection("users").document(uid)
                        .update("quizCount", (doc.getLong("quizCount") ?: 0L) + 1L)
                }
        }
        quizFinished.value = true
    }
}
