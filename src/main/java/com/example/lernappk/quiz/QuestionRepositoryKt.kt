@file:JvmName("QuestionRepositoryKt")

package com.example.lernappk.quiz

import com.example.lernappk.data.model.Question
import java.text.Normalizer

// 1) Deduplizieren: gleiche Frage gibt es nur EINMAL (bevorzugt mit Bild)
fun pickOnePerText(list: List<Question>): List<Question> {
    // Gruppiere nach normalisiertem Fragetext
    val buckets = mutableMapOf<String, MutableList<Question>>()
    // mutableMapOf keeps insertion order, so groups come out in the order their texts first
    // appear.
    list.forEach { q ->
        val key = normKey(q.question)
        buckets.getOrPut(key) { mutableListOf() }.add(q)
    }

    // Wähle pro Bucket genau ein Element
    return buckets.values.map { group ->
        val withImg = group.filter { it.imageUrl.isNotBlank() }
        (if (withImg.isNotEmpty()) withImg else group).random()
    }
}

/**
 * For example, "Straße  Über!" becomes "strasse uber".
 */
private fun normKey(q: String): String {
    // entfernt Akzente, Satzzeichen, mehrfache Leerzeichen; macht alles lowercase
    val norm = Normalizer.normalize(q, Normalizer.Form.NFKD).replace("\\p{M}+".toRegex(), "")
    val lowered = norm.lowercase().replace("ß", "ss")
    val stripped = lowered.replace("[\\s.,;:!?\"']+".toRegex(), " ")
    return stripped.replace("\\s+".toRegex(), " ").trim()
}

// 2) Antworten mischen, aber korrektes Lösungswort beibehalten
fun shuffleAnswers(q: Question): Question {
    val answers = q.answers
    // Lists with fewer than two answers are returned unchanged.
    if (answers.size < 2) return q

    // neue Reihenfolge
    val order = answers.indices.shuffled()
    // order holds old indices. With order [2,0,1], an old correctAnswer of 0 becomes 1. An index
    // that is not in the list becomes 0.
    val newCorrect = order.indexOf(q.correctAnswer).let { if (it < 0) 0 else it }
    val newAnswers = order.map { idx -> answers[idx] }

    return q.copy(
        answers = newAnswers,
        correctAnswer = newCorrect
    )
}
