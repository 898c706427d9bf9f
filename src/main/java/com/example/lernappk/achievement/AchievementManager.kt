/*
 * Awards quiz achievements by comparing the caller's current stats with the achievement documents
 * already stored for the signed-in user. checkAndAward reads users/{uid}/achievements once and
 * treats each document id as an unlocked achievement. It collects every not-yet-unlocked entry of
 * allAchievements whose condition holds, then writes one document per new entry and reports it
 * through the callback. The callback is only called from the read's success listener.
 */
package com.example.lernappk.achievement

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

object AchievementManager {

    val allAchievements = listOf(
        Achievement("first_quiz",    "Erstes Quiz",      "Erstes Quiz abgeschlossen",         ""),
        Achievement("perfect_score", "Perfekt!",          "100% in einem Quiz erreicht",       ""),
        Achievement("streak_10",     "Feuer-Streak",      "10 Tage in Folge gelernt",          ""),
        Achievement("xp_100",        "XP-Sammler",        "100 XP verdient",                   ""),
        Achievement("quiz_10",       "Quiz-Meister",      "10 Quizzes abgeschlossen",          ""),
        Achievement("level_5",       "Aufsteiger",        "Level 5 erreicht",                  ""),
        Achievement("comeback",      "Comeback",          "Falsch beantwortete Fragen wiederholt", ""),
        Achievement("first_course",  "Erstes Fach",       "Ein ganzes Fach durchgequizzt",     "")
    )

    private val db   = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()

    fun checkAndAward(
        score: Int,
        totalQuestions: Int,
        xp: Int,
        streak: Int,
        quizCount: Int,
        level: Int,
        isRetryMode: Boolean,
        onNewAchievement: (Achievement) -> Unit
    ) {
        // Returns silently when nobody is signed in, so neither writes nor callbacks happen.
        val uid = auth.currentUser?.uid ?: return
        val achRef = db.collection("users").document(uid).collection("achievements")

        achRef.get().addOnSuccessListener { snapshot ->
            val unlocked = snapshot.map { it.id }.toSet()
            val toAward  = mutableListOf<Achievement>()

            if (!unlocked.contains("first_quiz"))
                // first looks up a literal id and throws NoSuchElementException if that id is not
                // in allAchievements.
                toAward.add(allAchievements.first { it.id == "first_quiz" })

            // score is compared against ten points per question: 8 questions need a score of
            // exactly 80. The totalQuestions check keeps an empty quiz (0 == 0) from counting.
            if (!unlocked.contains("perfect_score") && totalQuestions > 0 && score == totalQuestions * 10)
                toAward.add(allAchievements.first { it.id == "perfect_score" })

            if (!unlocked.contains("streak_10") && streak >= 10)
                toAward.add(allAchievements.first { it.id == "streak_10" })

            if (!unlocked.contains("xp_100") && xp >= 100)
                toAward.add(allAchievements.first { it.id == "xp_100" })

            if (!unlocked.contains("quiz_10") && quizCount >= 10)
                toAward.add(allAchievements.first { it.id == "quiz_10" })

            if (!unlocked.contains("level_5") && level >= 5)
                toAward.add(allAchievements.first { it.id == "level_5" })

            if (!unlocked.contains("comeback") && isRetryMode)
                toAward.add(allAchievements.first { it.id == "comeback" })

            if (!unlocked.contains("first_course") && totalQuestions >= 10)
                toAward.add(allAchievements.first { it.id == "first_course" })

            toAward.forEach { a ->
                achRef.document(a.id).set(mapOf(
                    "title"       to a.title,
                    "description" to a.description,
                    "emoji"       to a.emoji,
                    "earnedAt"    to System.currentTimeMillis()
                ))
                // The callback fires right after each write is started, without waiting for it to
                // complete.
                onNewAchievement(a)
            }
        }
    }
}
