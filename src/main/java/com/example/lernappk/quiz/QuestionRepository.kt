/*
 * Loads quiz questions from the Firestore "questions" collection, filtered by course and by the
 * profession and year currently held in SelectedProfession and SelectedYear, and writes questions
 * back under IDs derived from their content. Every load passes the fetched documents through
 * pickOnePerText, then shuffleAnswers, then a list shuffle, and hands the result to a callback.
 * The callback also runs on failure. Uploads derive the document ID with questionId, read any
 * existing document and carry over its image URLs before overwriting it.
 */
package com.example.lernappk.quiz

import android.util.Log
import com.example.lernappk.course.SelectedYear
import com.example.lernappk.data.model.Question
import com.example.lernappk.profession.SelectedProfession
import com.google.firebase.firestore.FirebaseFirestore
import java.security.MessageDigest

class QuestionRepository {

    private val db = FirebaseFirestore.getInstance()

    fun loadQuestions(
        course: String,
        limit: Int? = null,
        onResult: (List<Question>) -> Unit
    ) {
        // Profession and year are read when the query is built, so a change to the selection
        // affects only later calls.
        db.collection("questions")
            .whereEqualTo("course", course)
            .whereEqualTo("profession", SelectedProfession.profession)
            .whereEqualTo("year", SelectedYear.year)
            .get()
            .addOnSuccessListener { snapshot ->
                val all = snapshot.map { it.toObject(Question::class.java) }
                // Duplicates are removed before the limit is applied, so the limit counts distinct
                // texts. For example, 30 documents with 25 distinct texts and limit 10 give 10
                // randomly chosen questions, because the list is shuffled before take.
                val dedup = pickOnePerText(all)
                    .map { shuffleAnswers(it) }
                    .shuffled()
                val final = if (limit != null) dedup.take(limit) else dedup
                onResult(final)
            }
            .addOnFailureListener {
                Log.e("QuestionRepo", "Fehler beim Laden: ${it.message}", it)
                // The callback gets an empty list on failure, the same result as a query that
                // matches nothing.
                onResult(emptyList())
            }
    }

    /**
     * Holt Fragen für mehrere Kurse gleichzeitig, dedupliziert und durchmischt.
     */
    fun loadQuestionsMulti(
        courses: List<String>,
        onResult: (List<Question>) -> Unit
    ) {
        if (courses.isEmpty()) { onResult(emptyList()); return }

        val profession = SelectedProfession.profession
        val year       = SelectedYear.year
        val collected  = mutableListOf<Question>()
        // The pending count and the collected list are shared by every query callback. The result
        // is delivered once, when the count reaches zero.
        var pending    = courses.size

        courses.forEach { course ->
            db.collection("questions")
                .whereEqualTo("course", course)
                .whereEqualTo("profession", profession)
                .whereEqualTo("year", year)
                .get()
                .addOnSuccessListener { snap ->
                    collected += snap.map { it.toObject(Question::class.java) }
                }
                .addOnCompleteListener {
                    // The complete listener runs after both success and failure, so a course that
                    // fails to load still counts down and the callback still fires.
                    pending--
                    if (pending == 0) {
                        // Alle Kurse geladen – deduplizieren + mischen
                        val finalList = pickOnePerText(collected)
                            .map { shuffleAnswers(it) }
                            .shuffled()
                        onResult(finalList)
                    }
                }
        }
    }

    /**
     * Erstellt eine stabile Dokument-ID:
     *   MD5(profession|year|course|questionTextTrimmed)
     */
    internal fun questionId(q: Question): String {
        // Only the question text is trimmed, so surrounding whitespace in the text does not change
        // the ID. Changing profession, year or course does.
        val raw = "${q.profession}|${q.year}|${q.course}|${q.question.trim()}"
        val bytes = MessageDigest.getInstance("MD5").digest(raw.toByteArray())
        // An MD5 digest is 16 bytes, which gives a 32-character lowercase hex string.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Upload von Fragen nach Firestore – deterministische ID verhindert Duplikate.
     * Bestehende Bild-URLs bleiben erhalten, wenn die neue Frage keine hat.
     */
    fun uploadQuestions(questions: List<Question>) {
        questions.forEach { q ->
            val id = questionId(q)
            val ref = db.collection("questions").document(id)
            ref.get()
                .addOnSuccessListener { snap ->
                    val existingImg   = snap.getString("imageUrl")       ?: ""
                    // If no document exists yet, getString yields null and both values fall back
                    // to "", so the question keeps its own URLs.
                    val existingAns   = snap.getString("answerImageUrl") ?: ""
                    val finalQ = q.copy(
                        imageUrl       = if (q.imageUrl.isBlank()       && existingImg.isNotBlank()) existingImg else q.imageUrl,
                        answerImageUrl = if (q.answerImageUrl.isBlank() && existingAns.isNotBlank()) existingAns else q.answerImageUrl
                    )
                    // set replaces the whole stored document with finalQ.
                    ref.set(finalQ)
                        .addOnSuccessListener { Log.d("QuestionRepo", "Frage gespeichert/aktualisiert: ${q.question.take(50)}") }
                        .addOnFailureListener { Log.e("QuestionRepo", "Fehler beim Speichern: ${it.message}", it) }
                }
                .addOnFailureListener { ref.set(q) }
        }
    }
}
