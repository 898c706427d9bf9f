/*
 * Adds each question as a new Firestore document with a generated ID, so repeated uploads create
 * duplicate documents.
 */
package com.example.lernappk.quiz

import com.example.lernappk.data.model.Question
import com.google.firebase.firestore.FirebaseFirestore

class QuestionUploadRepository {

    private val db = FirebaseFirestore.getInstance()

    fun uploadQuestions(questions: List<Question>) {
        questions.forEach { question ->
            db.collection("questions")
                .add(question)

        }
    }
}
