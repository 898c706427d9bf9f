/*
 * Stores quiz results in the signed-in user's "quizHistory" subcollection under "users" and reads
 * back the 20 newest. Wrong questions are saved as plain maps and rebuilt into Question objects on
 * load. Both methods depend on FirebaseAuth having a current user.
 */
package com.example.lernappk.quiz

import android.util.Log
import com.example.lernappk.data.model.Question
import com.example.lernappk.data.model.QuizResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query

class QuizHistoryRepository {

    private val db   = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()

    fun saveResult(
        course: String,
        profession: String,
        score: Int,
        totalQuestions: Int,
        wrongQuestions: List<Question>
    ) {
        // Without a signed-in user nothing is saved, and the caller is not told.
        val uid = auth.currentUser?.uid ?: return
        // The score is treated as 10 points per question. For example, score 70 with 10 questions
        // gives 70 / 100 * 100 = 70.
        val percentage = ((score.toFloat() / (totalQuestions * 10)) * 100).toInt()
        // Only text, answers, correct index, course, profession and year are kept. Image URLs are
        // not stored.
        val wrongData = wrongQuestions.map { q ->
            mapOf(
                "question"      to q.question,
                "answers"       to q.answers,
                "correctAnswer" to q.correctAnswer,
                "course"        to q.course,
                "profession"    to q.profession,
                "year"          to q.year
            )
        }
        val data = hashMapOf(
            "course"         to course,
            "profession"     to profession,
            "score"          to score,
            "totalQuestions" to totalQuestions,
            "percentage"     to percentage,
            "wrongQuestions" to wrongData,
            "timestamp"      to System.currentTimeMillis()
        )
        // add creates a new document for each call, so results are never overwritten.
        db.collection("users").document(uid)
            .collection("quizHistory")
            .add(data)
    }

    fun loadHistory(onResult: (List<QuizResult>) -> Unit) {
        val uid = auth.currentUser?.uid
        // With no signed-in user the callback gets an empty list at once.
        if (uid == null) { onResult(emptyList()); return }
        db.collection("users").document(uid)
            .collection("quizHistory")
            .orderBy("timestamp", Query.Direction.DESCENDING)
            .limit(20)
            .get()
            .addOnSuccessListener { snap ->
                val list = snap.documents.map { doc ->
                    @Suppress("UNCHECKED_CAST")
                    val wrongRaw = doc.get("wrongQuestions") as? List<Map<String, Any>> ?: emptyList()
                    // Firestore returns whole numbers as Long, so the numeric fields are cast to
                    // Long and then converted. Missing values default to 0 for correctAnswer and 1
                    // for year.
                    val wrongQs = wrongRaw.map { m ->
                        Question(
                            question      = m["question"] as? String ?: "",
                            answers       = (m["answers"] as? List<String>) ?: emptyList(),
                            correctAnswer = (m["correctAnswer"] as? Long)?.toInt() ?: 0,
                            course        = m["course"] as? String ?: "",
                            profession    = m["profession"] as? String ?: "",
                            year          = (m["year"] as? Long)?.toInt() ?: 1
                        )
                    }
                    QuizResult(
                        id             = doc.id,
                        course         = doc.getString("course") ?: "",
                        profession     = doc.getString("profession") ?: "",
                        score          = doc.getLong("score")?.toInt() ?: 0,
                        totalQuestions = doc.getLong("totalQuestions")?.toInt() ?: 0,
                        percentage     = doc.getLong("percentage")?.toInt() ?: 0,
                        wrongQuestions = wrongQs,
                        timestamp      = doc.getLong("timestamp") ?: 0L
                    )
                }
                onResult(list)
            }
            .addOnFailureListener {
                Log.e("QuizHistory", "Fehler beim Laden der Historie: ${it.message}", it)
                // A failed read also yields an empty list, the same as having no history.
                onResult(emptyList())
            }
    }
}
