/*
 * Turns a bitmap into a small base64 JPEG and sends it to the cloud function
 * generateQuestionsFromImage, passing the reply or an error text to one string callback, as
 * GeminiService does for text.
 */
package com.example.lernappk.ai.service

import android.graphics.Bitmap
import android.util.Base64

import com.google.firebase.functions.ktx.functions
import com.google.firebase.ktx.Firebase

import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit

class GeminiVisionService {
    private val functions = Firebase.functions

    fun generateQuestionsFromImage(bitmap: Bitmap, onResult: (String) -> Unit) {
        // 1. Bild runterskalieren und komprimieren
        val byteArrayOutputStream = ByteArrayOutputStream()
        // The image is stretched to exactly 595 by 842 pixels whatever its aspect ratio, so the
        // upload size stays bounded.
        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, 595, 842, true)
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream)
        // NO_WRAP keeps the base64 string on one line, with no newline characters in the payload.
        val base64Image = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP)

        // 2. Payload an Cloud Function senden
        val data = hashMapOf("imageBase64" to base64Image)
        functions
            .getHttpsCallable("generateQuestionsFromImage")
            .apply { setTimeout(120, TimeUnit.SECONDS) }
            .call(data)
            .addOnSuccessListener { result ->
                onResult(result.data as? String ?: "Fehler: Leere Antwort.")
            }
            .addOnFailureListener { e ->
                println("DEBUG VISION FEHLER: ${e.message}")
                onResult("Fehler: ${e.message}")
            }
    }
}
