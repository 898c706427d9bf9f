/*
 * Tracks quest counters inside the signed-in user's Firestore document and turns them into
 * completed quests, badges and XP. Each reporting method returns silently when no user is signed
 * in. Most of them write a value under the questStats map and then run checkQuests. checkQuests
 * reads the document in a transaction, marks each quest whose stat has reached its target, and
 * stores questsDone and badges. After it succeeds, the quests' XP is added and the quests are
 * queued in QuestRewardState for display, while loadProgress only reads the counters to build
 * per-quest progress.
 */
package com.example.lernappk.quest

import com.example.lernappk.data.user.UserRepository
import com.example.lernappk.event.EventManager
import com.example.lernappk.quiz.AnsweredQuestionRepository
import com.example.lernappk.quiz.QuestionRepository
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Calendar
import kotlin.math.min

/**
 * Quest-Fortschritt aus dem bestehenden User-Profil (users/{uid}). Counter werden atomar
 * inkrementiert, Streak-Beste lokal berechnet; /checkQuests vergibt Belohnungen + Badge.
 */
class QuestRepository {
    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()

    /**
     * Atomically adds delta on the server through a dotted path into the questStats map; unlike
     * bumpStat, it does not run checkQuests afterwards.
     */
    fun incStat(stat: String, delta: Int = 1) {
        val uid = auth.currentUser?.uid ?: return
        db.collection("users").document(uid).update("questStats.$stat", FieldValue.increment(delta.toLong()))
    }

    /**
     * Same increment as incStat, but checkQuests runs once the write completes, whether it
     * succeeded or failed.
     */
    fun bumpStat(stat: String, delta: Int = 1) {
        val uid = auth.currentUser?.uid ?: return
        db.collection("users").document(uid).update("questStats.$stat", FieldValue.increment(delta.toLong()))
            .addOnCompleteListener { checkQuests() }
    }

    fun reportBest(stat: String, value: Int) {
        val uid = auth.currentUser?.uid ?: return
        val ref = db.collection("users").document(uid)
        ref.get().addOnSuccessListener { d ->
            val stats = d.get("questStats") as? Map<*, *>
            val prev = (stats?.get(stat) as? Number)?.toInt() ?: 0
            // A missing stat counts as 0, and only a higher value replaces the stored one, so the
            // field keeps the largest value ever reported.
            if (value > prev) ref.update("questStats.$stat", value).addOnCompleteListener { checkQuests() }
        }
    }

    /** Markiert heute als Lerntag (verteilte Tage). */
    fun markLearnDay() {
        val uid = auth.currentUser?.uid ?: return
        val cal = Calendar.getInstance()
        // The day key uses the device's default time zone; Calendar months are zero-based, hence
        // the +1.
        val key = "%04d-%02d-%02d".format(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))
        val ref = db.collection("users").document(uid)
        ref.get().addOnSuccessListener { d ->
            val days = ((d.get("learnDays") as? List<*>) ?: emptyList<Any>()).toMutableSet()
            // A day already present changes nothing; otherwise distinctDays is set to the size of
            // the deduplicated day list.
            if (key !in days) {
                days.add(key)
                ref.update(mapOf("learnDays" to days.toList(), "questStats.distinctDays" to days.size))
                    .addOnCompleteListener { checkQuests() }
            }
        }
    }

    fun reportDuelResult(isWinner: Boolean) {
        val uid = auth.currentUser?.uid ?: return
        val ref = db.collection("users").document(uid)
        ref.get().addOnSuccessListener { d ->
            val streak = (d.getLong("duelWinStreak") ?: 0L).toInt()
            // A loss resets the current streak to 0; e.g. streak 2 with a stored best of 2 plus a
            // win gives 3, which also becomes the new best.
            val newStreak = if (isWinner) streak + 1 else 0
            val stats = d.get("questStats") as? Map<*, *>
            val best = (stats?.get("duelWinStreakBest") as? Number)?.toInt() ?: 0
            val upd = hashMapOf<String, Any>("duelWinStreak" to newStreak)
            if (isWinner && newStreak > best) upd["questStats.duelWinStreakBest"] = newStreak
            ref.update(upd).addOnCompleteListener { checkQuests() }
        }
    }

    fun reportCourseMastery(course: String) {
        val uid = auth.currentUser?.uid ?: return
        if (course.isBlank()) return
        // The question list and the answers load asynchronously and are nested, so the mastery
        // check runs only after both callbacks have delivered.
        QuestionRepository().loadQuestions(course) { all ->
            val total = all.size
            if (total == 0) return@loadQuestions
            AnsweredQuestionRepository().loadAnswered { answered ->
                val correct = answered.filter { it.course == course && it.wasCorrect }
                    .map { it.question }.toSet().size
                // Counts distinct questions answered correctly in this course, so repeated correct
                // answers count once; mastery needs at least as many as the course has questions.
                if (correct < total) return@loadAnswered
                val ref = db.collection("users").document(uid)
                ref.get().addOnSuccessListener { d ->
                    val set = ((d.get("masteredCourses") as? List<*>) ?: emptyList<Any>()).toMutableSet()
                    // An already mastered course is not written again, which keeps coursesMastered
                    // equal to the stored list size.
                    if (course in set) return@addOnSuccessListener
                    set.add(course)
                    ref.update(mapOf("masteredCourses" to set.toList(), "questStats.coursesMastered" to set.size))
                        .addOnCompleteListener { checkQuests() }
                }
            }
        }
    }

    private fun statsFrom(d: com.google.firebase.firestore.DocumentSnapshot): MutableMap<String, Int> {
        val s = d.get("questStats") as? Map<*, *>
        val m = mutableMapOf<String, Int>()
        // Non-numeric stat values become 0; the top-level xp and streak are added afterwards and
        // override any questStats entries with those names.
        s?.forEach { (k, v) -> m[k as String] = (v as? Number)?.toInt() ?: 0 }
        m["xp"] = (d.getLong("xp") ?: 0L).toInt()
        m["streak"] = (d.getLong("streak") ?: 0L).toInt()
        return m
    }

    /** Prüft neu erfüllte Quests, vergibt Belohnungen (XP+Badge). Liefert die neuen. */
    fun checkQuests(onDone: (List<Quest>) -> Unit = {}) {
        // Without a user, or when the transaction fails, the callback still runs, with an empty
        // list.
        val uid = auth.currentUser?.uid ?: return onDone(emptyList())
        val ref = db.collection("users").document(uid)
        // The transaction body may run more than once, so newly is rebuilt from the freshly read
        // document on each attempt and the reward side effects wait until success.
        db.runTransaction<List<Quest>> { tx ->
            val d = tx.get(ref)
            if (!d.exists()) return@runTransaction emptyList<Quest>()
            val stats = statsFrom(d)
            val done = ((d.get("questsDone") as? List<*>) ?: emptyList<Any>()).toMutableSet()
            val badges = ((d.get("badges") as? List<*>) ?: emptyList<Any>()).toMutableSet()
            val newly = mutableListOf<Quest>()
            QUESTS.forEach { q ->
                if (q.id !in done && (stats[q.stat] ?: 0) >= q.target) {
                    done.add(q.id); newly.add(q); badges.add(questBadge(q))
                }
            }
            if (newly.isNotEmpty())
                tx.update(ref, mapOf("questsDone" to done.toList(), "badges" to badges.toList()))
            newly
        }.addOnSuccessListener { newly ->
            val xpGain = newly.sumOf { it.xp }
            if (newly.isNotEmpty()) {
                if (xpGain > 0)
                    // XP is granted after the transaction, scaled by the event multiplier and
                    // rounded; e.g. quests worth 50 and 30 with a multiplier of 1.5 give 120.
                    UserRepository().addXp(Math.round(xpGain * EventManager.questMult()).toInt()) {}
                QuestRewardState.queue.addAll(newly)
            }
            onDone(newly)
        }.addOnFailureListener { onDone(emptyList()) }
    }

    fun loadProgress(onDone: (List<QuestProgress>, List<String>) -> Unit) {
        val uid = auth.currentUser?.uid ?: return onDone(emptyList(), emptyList())
        db.collection("users").document(uid).get().addOnSuccessListener { d ->
            val stats = statsFrom(d)
            val done = ((d.get("questsDone") as? List<*>) ?: emptyList<Any>()).toSet()
            val badges = (d.get("badges") as? List<String>) ?: emptyList()
            val all = QUESTS.map { q ->
                val cur = stats[q.stat] ?: 0
                // The count is capped at the target and the percent at 100; e.g. target 10 with
                // value 15 gives 10 and 100. A quest listed in questsDone counts as done even if
                // its stat is now lower.
                QuestProgress(q, min(cur, q.target), q.id in done || cur >= q.target, min(100, cur * 100 / q.target))
            }
            onDone(all, badges)
        }.addOnFailureListener { onDone(emptyList(), emptyList()) }
    }
}
