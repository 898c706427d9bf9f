/*
 * Parses question JSON, either a bare array or an object holding a "questions" array, into
 * Question objects, and can stamp each with profession, year and course; generateQuestionObjects
 * builds on parseQuestions and so shares its lenient error handling.
 */
package com.example.lernappk.ai.service

import com.example.lernappk.data.model.Question

import org.json.JSONArray
import org.json.JSONObject

class QuestionGenerator {

    fun parseQuestions(jsonString: String): List<Question> {
        val questions = mutableListOf<Question>()
        try {
            // Only the first non-blank character decides the shape; each entry needs "question",
            // an "answers" string array and an integer "correctAnswer".
            val jsonArray = if (jsonString.trim().startsWith("{")) {
                val jsonObject = JSONObject(jsonString)
                jsonObject.getJSONArray("questions")
            } else {
                JSONArray(jsonString)
            }
            for (i in 0 until jsonArray.length()) {
                val question = jsonArray.getJSONObject(i)
                val questionText = question.getString("question")
                val answers = question.getJSONArray("answers")
                val answersList = List(answers.length()) { j -> answers.getString(j) }
                val correctAnswer = question.getInt("correctAnswer")

                questions.add(Question(
                    question = questionText,
                    answers = answersList,
                    correctAnswer = correctAnswer
                ))

            }
        } catch (e: Exception) {
            // Any parse error ends the loop but keeps earlier entries: for an array of three where
            // the second lacks "correctAnswer", one question is returned, and invalid JSON gives
            // an empty list.
            e.printStackTrace()
            println(jsonString)
        }
        return questions
    }

    fun generateQuestionObjects(
        jsonString: String,
        profession: String,
        year: Int,
        course: String
    ): List<Question> {

        val rawQuestions = parseQuestions(jsonString)

        return rawQuestions.map { q ->
            Question(
                profession = profession,
                year = year,
                course = course,
                question = q.question,
                answers = q.answers,
                correctAnswer = q.correctAnswer
            )
        }
    }

}
