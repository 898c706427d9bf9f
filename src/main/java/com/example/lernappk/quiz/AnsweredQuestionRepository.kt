/*
 * Saves, reads, deduplicates and deletes the signed-in user's answer records in Firestore under
 * users/{uid}/answeredQuestions. Each answer goes to a document whose id is hashed from course,
 * question text and mode, so answering the same question again in the same mode overwrites the
 * earlier record. Loading maps documents to AnsweredQuestion, keeps the newest per key, and feeds
 * the wrong-answer filter. Reading and deleting are asynchronous and report through callbacks,
 * returning an empty list or finishing at once when no user is signed in.
 */
package com.example.lernappk.quiz

import android.util.Log
import com.example.lernappk.data.model.Question
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.security.MessageDigest

class AnsweredQuestionRepository {

    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()

    /**
     * Builds the id as the hex MD5 of "course|question|mode", a 32-character string; the same
     * triple always gives the same id.
     */
    private fun questionId(course: String, question: String, mode: String): String {
        val raw = "$course|$question|$mode"
        return MessageDigest.getInstance("MD5")
            .digest(raw.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    // Variante mit Question-Objekt
    fun saveAnswer(
        question: Question,
        course: String,
        profession: String,
        year: Int,
        wasCorrect: Boolean,
        mode: String = "quiz",
        userAnswer: String? = null
    ) {
        // Unpacks text, answer list and correct index and delegates to the field-based overload.
        saveAnswer(
            questionText = question.question,
            answers = question.answers,
            correctAnswer = question.correctAnswer,
            course = course,
            profession = profession,
            year = year,
            wasCorrect = wasCorrect,
            mode = mode,
            userAnswer = userAnswer
        )
    }

    // Variante mit einzelnen Feldern
    fun saveAnswer(
        questionText: String,
        answers: List<String>,
        correctAnswer: Int,
        course: String,
        profession: String,
        year: Int,
        wasCorrect: Boolean,
        mode: String = "quiz",
        userAnswer: String? = null
    ) {
        // Without a signed-in user nothing is saved and the caller gets no signal.
        val userId = auth.currentUser?.uid ?: return
        val docId = questionId(course, questionText, mode)

        // The timestamp comes from the device clock at save time; loadAnswered uses it to pick the
        // newest record per key. A null userAnswer is stored as null.
        val data = hashMapOf(
            "question" to questionText,
            "answers" to answers,
            "correctAnswer" to correctAnswer,
            "course" to course,
            "profession" to profession,
            "year" to year,
            "wasCorrect" to wasCorrect,
            "mode" to mode,
            "timestamp" to System.currentTimeMillis(),
            "userAnswer" to userAnswer
        )

        // set replaces the whole document rather than merging. Only failures are logged; success
        // is not reported.
        db.collection("users")
            .document(userId)
            .collection("answeredQuestions")
            .document(docId)
            .set(data)
            .addOnFailureListener { e ->
                Log.e("AnsweredQuestion", "Fehler beim Speichern: ${e.message}", e)
            }
    }

    fun loadAnswered(onResult: (List<AnsweredQuestion>) -> Unit) {
        // Even without a user the callback fires, with an empty list.
        val userId = auth.currentUser?.uid ?: run {
            onResult(emptyList())
            return
        }
        // Missing fields fall back to the data class defaults. A stored answers value that is not
        // a list becomes an empty list.
        db.collection("users")
            .document(userId)
            .collection("answeredQuestions")
            .get()
            .addOnSuccessListener { snapshot ->
                val raw = snapshot.map { doc ->
                    AnsweredQuestion(
                        question = doc.getString("question") ?: "",
                        answers = doc.get("answers") as? List<String> ?: emptyList(),
                        correctAnswer = doc.getLong("correctAnswer")?.toInt() ?: 0,
                        course = doc.getString("course") ?: "",
                        profession = doc.getString("profession") ?: "",
                        year = doc.getLong("year")?.toInt() ?: 1,
                        wasCorrect = doc.getBoolean("wasCorrect") ?: false,
                        mode = doc.getString("mode") ?: "quiz",
                        timestamp = doc.getLong("timestamp") ?: 0L,
                        userAnswer = doc.getString("userAnswer")
                    )
                }
                // Nur neuester Eintrag pro (course, question, mode)
                val deduplicated = raw
                    .groupBy { Triple(it.course, it.question, it.mode) }
                    .map { (_, versions) -> versions.maxBy { it.timestamp } }
                // The grouping key mirrors the document-id key, so a group usually holds one
                // entry. If two share a key, maxBy keeps the larger timestamp, e.g. 1700 over
                // 1500.
                onResult(deduplicated)
            }
            .addOnFailureListener { e ->
                Log.e("AnsweredQuestion", "Fehler beim Laden: ${e.message}", e)
                // On failure the caller gets an empty list, which looks the same as having no
                // answers.
                onResult(emptyList())
            }
    }

    /**
     * Removes all records of one course in one mode. onDone is called once on every path: no user,
     * nothing found, query failure, or batch completion, whether or not the commit succeeded.
     */
    fun deleteFach(course: String, mode: String, onDone: () -> Unit) {
        val userId = auth.currentUser?.uid ?: run { onDone(); return }
        db.collection("users")
            .document(userId)
            .collection("answeredQuestions")
            .whereEqualTo("course", course)
            .whereEqualTo("mode", mode)
            .get()
            .addOnSuccessListener { snapshot ->
                if (snapshot.isEmpty) { onDone(); return@addOnSuccessListener }
                // One batch deletes all matched documents together.
                val batch = db.batch()
                snapshot.documents.forEach { batch.delete(it.reference) }
                batch.commit().addOnCompleteListener { onDone() }
            }
            .addOnFailureListener { e ->
                Log.e("AnsweredQuestion", "Fehler beim Löschen: ${e.message}", e)
                onDone()
            }
    }

    /**
     * A null course or profession means that filter is not applied.
     */
    fun loadWrongQuestions(course: String?, profession: String? = null, onResult: (List<Question>) -> Unit) {
        loadAnswered { all ->
            val wrong = all.filter {
                // The input is already deduplicated, so a question answered wrong and later right
                // in the same mode is dropped. The same question answered wrong in two modes
                // appears twice.
                !it.wasCorrect &&
                        (course == null || it.course == course) &&
                        (profession == null || it.profession == profession)
            }
            // Only question fields are carried over; mode, timestamp and userAnswer are dropped.
            onResult(wrong.map { q ->
                Question(
                    profession = q.profession,
                    year = q.year,
                    course = q.course,
                    question = q.question,
                    answers = q.answers,
                    correctAnswer = q.correctAnswer
                )
            })
        }
    }
}
