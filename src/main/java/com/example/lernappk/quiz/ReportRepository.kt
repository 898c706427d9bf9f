/*
 * Reads, adds and deletes question reports in the Firestore collection reportedQuestions, and can
 * delete the reported question from questions. loadReports turns each report document into a
 * ReportedQuestion, using defaults for missing fields. reportQuestion writes a report built from a
 * Question and the signed-in user. Deletions chain through callbacks: deleteQuestionAndReports,
 * then clearReports, then deleteReport, which calls onDone. Results arrive only through Firestore
 * task listeners, so callers must act inside their callbacks.
 */
package com.example.lernappk.quiz

import com.example.lernappk.data.model.Question
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query

class ReportRepository {
    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()

    /**
     * Flat form of one report document; every field has a default, so a document with no year
     * still yields year 0.
     */
    data class ReportedQuestion(
        val docId: String = "",
        val questionId: String = "",
        val question: String = "",
        val answers: List<String> = emptyList(),
        val correctAnswer: Int = 0,
        val course: String = "",
        val profession: String = "",
        val year: Int = 0,
        val reporterName: String = "",
        val reason: String = "",
        val vorschlag: String = "",
        val imageUrl: String = "",
        val timestamp: Long = 0
    )

    /**
     * Newest reports come first by timestamp; a failed query also yields an empty list, the same
     * as having no reports.
     */
    fun loadReports(onResult: (List<ReportedQuestion>) -> Unit) {
        db.collection("reportedQuestions")
            .orderBy("timestamp", Query.Direction.DESCENDING)
            .get()
            .addOnSuccessListener { snapshot ->
                val list = snapshot.map { doc ->
                    ReportedQuestion(
                        docId = doc.id,
                        questionId = doc.getString("questionId") ?: "",
                        question = doc.getString("question") ?: "",
                        answers = (doc.get("answers") as? List<String>) ?: emptyList(),
                        correctAnswer = doc.getLong("correctAnswer")?.toInt() ?: 0,
                        course = doc.getString("course") ?: "",
                        profession = doc.getString("profession") ?: "",
                        year = doc.getLong("year")?.toInt() ?: 0,
                        reporterName = doc.getString("reporterName") ?: "",
                        reason = doc.getString("reason") ?: "",
                        vorschlag = doc.getString("vorschlag") ?: "",
                        imageUrl = doc.getString("imageUrl") ?: "",
                        timestamp = doc.getLong("timestamp") ?: 0
                    )
                }
                onResult(list)
            }
            .addOnFailureListener { onResult(emptyList()) }
    }

    fun deleteReport(docId: String, onDone: () -> Unit = {}) {
        // onDone runs on completion, whether the delete succeeded or failed.
        db.collection("reportedQuestions").document(docId).delete().addOnCompleteListener { onDone() }
    }

    // Bad question: delete question + all its reports
    fun deleteQuestionAndReports(questionId: String, reportDocId: String, onDone: () -> Unit = {}) {
        // An empty questionId skips the question delete. clearReports runs either way, even after
        // a failed delete, because the listener fires on completion.
        if (questionId.isNotEmpty()) {
            db.collection("questions").document(questionId).delete()
                .addOnCompleteListener {
                    clearReports(questionId, reportDocId, onDone)
                }
        } else {
            clearReports(questionId, reportDocId, onDone)
        }
    }

    private fun clearReports(questionId: String, reportDocId: String, onDone: () -> Unit) {
        // Removes every report with the same questionId, then deletes reportDocId too; if the
        // query fails, only that one report is removed.
        if (questionId.isNotEmpty()) {
            db.collection("reportedQuestions").whereEqualTo("questionId", questionId).get()
                .addOnSuccessListener { snap ->
                    for (d in snap.documents) d.reference.delete()
                    deleteReport(reportDocId) { onDone() }
                }
                .addOnFailureListener { deleteReport(reportDocId) { onDone() } }
        } else {
            deleteReport(reportDocId) { onDone() }
        }
    }

    fun reportQuestion(q: Question) {
        // With no signed-in user, nothing is written.
        val user = auth.currentUser ?: return
        val data = hashMapOf(
            "questionId" to QuestionRepository().questionId(q),
            "question" to q.question,
            "answers" to q.answers,
            "correctAnswer" to q.correctAnswer,
            "course" to q.course,
            "profession" to q.profession,
            "year" to q.year,
            "reporterUid" to user.uid,
            "reporterName" to (user.email ?: ""),
            "timestamp" to System.currentTimeMillis(),
            "status" to "open"
        )
        // The add is not awaited, and removal from the user's wrong answers starts at once.
        db.collection("reportedQuestions").add(data)
        // Auto-remove from Schwächen
        removeFromSchwaechen(user.uid, q.question)
    }

    /**
     * Normalizes text for matching, e.g. "  What   IS X " becomes "what is x".
     */
    private fun normQ(s: String) = s.lowercase().replace(Regex("\\s+"), " ").trim()

    private fun removeFromSchwaechen(uid: String, questionText: String) {
        val key = normQ(questionText)
        if (key.isEmpty()) return
        db.collection("users").document(uid)
            .collection("answeredQuestions")
            .whereEqualTo("wasCorrect", false)
            .get()
            .addOnSuccessListener { snap ->
                for (doc in snap.documents) {
                    val q = doc.getString("question") ?: ""
                    // Matches on normalized text rather than an id, so stored text that differs
                    // only in case or spacing is still deleted.
                    if (normQ(q) == key) doc.reference.delete()
                }
            }
    }
}
