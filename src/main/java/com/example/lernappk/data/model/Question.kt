/*
 * Models a quiz question with answer options, an answer index, optional images and text fields,
 * filtered by profession, year and course; the defaults give Firestore a no-argument constructor.
 */
package com.example.lernappk.data.model

data class Question(
    val profession: String = "",
    val year: Int = 1,
    val course: String = "",
    val question: String = "",
    val answers: List<String> = emptyList(),
    val correctAnswer: Int = 0,
    val imageUrl: String = "",
    val answerImageUrl: String = "",
    val loesungsweg: String = "",
    val erklaerung: String = ""
)
