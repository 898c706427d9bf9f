/*
 * Converts a PDF into quiz questions. Each page is rendered to a bitmap and sent to a vision
 * service, and the response is parsed into questions that collect in one list. The course record
 * is stored before any page is processed, and the questions are uploaded in a single batch at the
 * end. Progress and results are reported through the shared MutableState values.
 */
package com.example.lernappk.admin

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.lernappk.ai.pdf.PdfToImageConverter
import com.example.lernappk.ai.service.GeminiVisionService
import com.example.lernappk.ai.service.QuestionGenerator
import com.example.lernappk.course.Course
import com.example.lernappk.course.CourseUploadRepository
import com.example.lernappk.data.model.Question
import com.example.lernappk.quiz.QuestionRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Must run in a coroutine. Pages are handled strictly one after another, and isUploading is
 * cleared on each exit path.
 */
suspend fun uploadPdfPages(context: Context, uri: Uri, selectedProfession: MutableState<String>, year: MutableState<Int>, title: MutableState<String>, uploadState: MutableState<String>, isUploading: MutableState<Boolean>) {
    try {
        val pdfToImageConverter = PdfToImageConverter()
        val bitmaps = pdfToImageConverter.convertAllPagesToBitmaps(context, uri)
        val courseUploadRepository = CourseUploadRepository()

        // The course captures the form values as they are at this moment.
        val course = Course(profession = selectedProfession.value, title = title.value, pdfUrl = "", year = year.value)

        // The course is stored first, so it remains even when no questions result or a later step
        // throws.
        courseUploadRepository.uploadCourse(course)
        val allQuestions = mutableListOf<Question>()

        for ((index, bitmap) in bitmaps.withIndex()) {
            // The launch is not awaited, so the status text may change after this page's work has
            // already begun.
            CoroutineScope(Dispatchers.Main).launch {
                uploadState.value = "Seite ${index + 1}/${bitmaps.size}..."
            }
            val geminiVisionService = GeminiVisionService()
            val responseReceived = AtomicBoolean(false)

            // The callback runs asynchronously and signals completion through the AtomicBoolean
            // polled below.
            geminiVisionService.generateQuestionsFromImage(bitmap) { response ->
                val questionGenerator = QuestionGenerator()
                val questions = questionGenerator.generateQuestionObjects(response, selectedProfession.value, year.value, title.value)
                allQuestions.addAll(questions)
                responseReceived.set(true)
            }
            // Block until the callback has delivered this page's questions
            while (!responseReceived.get()) {
                // Polls every 500 ms; if the callback never fires, this loop does not end.
                delay(500)
            }
            // Blocks the current thread for 2 s before the next page's request.
            Thread.sleep(2000)
        }
        // With no questions, the upload is skipped and only the status is reset.
        if (allQuestions.isEmpty()) {
            CoroutineScope(Dispatchers.Main).launch {
                uploadState.value = "Keine Fragen generiert"
                isUploading.value = false
            }
            return
        }

        val questionRepository = QuestionRepository()
        questionRepository.uploadQuestions(allQuestions)


        CoroutineScope(Dispatchers.Main).launch {
            uploadState.value = "${allQuestions.size} Fragen gespeichert!"
            isUploading.value = false
        }

    } catch (e: Exception) {
        CoroutineScope(Dispatchers.Main).launch {
            uploadState.value = "Fehler: ${e.message}"
        }
        // Unlike the message above, this flag is written directly on the current thread.
        isUploading.value = false
    }
}
