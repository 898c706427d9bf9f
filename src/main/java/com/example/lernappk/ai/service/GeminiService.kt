/*
 * Calls the cloud function generateQuestionsFromText with the given text and passes the reply to
 * one string callback.
 */
package com.example.lernappk.ai.service

import com.google.firebase.functions.ktx.functions
import com.google.firebase.ktx.Firebase

import java.util.concurrent.TimeUnit

class GeminiService {
    private val functions = Firebase.functions

    fun generateQuestions(text: String, onResult: (String) -> Unit) {
        val data = hashMapOf("text" to text)
        // Waits up to 120 seconds; failures and non-string results also reach onResult, as text
        // prefixed "Fehler:".
        functions
            .getHttpsCallable("generateQuestionsFromText")
            .apply { setTimeout(120, TimeUnit.SECONDS) }
            .call(data)
            .addOnSuccessListener { result ->
                onResult(result.data as? String ?: "Fehler: Leere Antwort.")
            }
            .addOnFailureListener { e ->
                println("DEBUG GEMINI FEHLER: ${e.message}")
                onResult("Fehler: ${e.message}")
            }
    }

}
