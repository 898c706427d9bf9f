/*
 * Turns an uploaded PDF into quiz questions: it extracts page texts, saves a Course from the
 * chosen profession, title and year, then pairs pages into chunks sent one by one to
 * GeminiService. Each usable reply is parsed by QuestionGenerator and collected, and the whole
 * list is uploaded through QuestionRepository only after the last chunk. Status texts go into
 * uploadState on the main dispatcher, and isUploading is set back to false on each way out.
 */
package com.example.lernappk.admin

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.lernappk.ai.pdf.PdfTextExtractor
import com.example.lernappk.ai.service.GeminiService
import com.example.lernappk.ai.service.QuestionGenerator
import com.example.lernappk.course.Course
import com.example.lernappk.course.CourseUploadRepository
import com.example.lernappk.data.model.Question
import com.example.lernappk.quiz.QuestionRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

    suspend fun ProcessPdfUpload(context: Context, uri: Uri, uploadState: MutableState<String>, selectedProfession: MutableState<String>, year: MutableState<Int>, title: MutableState<String>, isUploading: MutableState<Boolean>) {
        try {
            // PDF Text pro Seite extrahieren
            val pages = PdfTextExtractor().extractPageTexts(context, uri)

            // Launched without waiting, so the status update runs on the main thread while
            // extraction results are processed here.
            CoroutineScope(Dispatchers.Main).launch {
                ShowGeneratingStatus(pages, uploadState)
            }

            // Course erstellen
            val course = Course(
                profession = selectedProfession.value,
                title = title.value,
                pdfUrl = "",
                year = year.value
            )
            // The course is stored before any question exists, and nothing here removes it if
            // generation or a later step fails.
            CourseUploadRepository().uploadCourse(course)

            // Seite 1 = Frage, Seite 2 = Antwort → paarweise kombinieren
            val questionChunks = mutableListOf<String>()
            var i = 0
            // Pages are taken two at a time, so an odd count pairs the last page with an empty
            // answer, e.g. 5 pages give chunks (1,2), (3,4) and (5,"").
            while (i < pages.size) {
                val fragenSeite = pages.getOrElse(i) { "" }
                val antwortenSeite = pages.getOrElse(i + 1) { "" }
                questionChunks.add("FRAGEN:\n$fragenSeite\n\nANTWORTEN:\n$antwortenSeite")
                i += 2
            }

            val allQuestions = mutableListOf<Question>()
            var letzterFehler = ""

            for ((chunkIndex, chunk) in questionChunks.withIndex()) {
                CoroutineScope(Dispatchers.Main).launch {
                    ShowChunkStatus(chunkIndex, questionChunks, uploadState)
                }

                // Mehrere Versuche pro Chunk (bis zu 4) mit Pause
                var erfolgreich = false
                var versuch = 0
                // versuch runs 0 to 3, allowing four attempts; if all fail the chunk adds nothing
                // and the next chunk starts.
                while (!erfolgreich && versuch <= 3) {
                    val done = AtomicBoolean(false)
                    var result = ""

                    // The reply arrives through a callback, and done tells the polling loop below
                    // when result holds it.
                    GeminiService().generateQuestions(chunk) { antwort ->
                        result = antwort
                        done.set(true)
                    }

                    // auf den Callback warten
                    while (!done.get()) {
                        Thread.sleep(500)
                    }

                    val fragenText = result.trim()
                    // An empty reply or one starting with "Fehler" counts as a failed attempt and
                    // is kept for the final error message.
                    if (fragenText.startsWith("Fehler") || fragenText.isEmpty()) {
                        letzterFehler = fragenText
                        versuch++
                        Thread.sleep(5000)
                    } else {
                        val parsed = QuestionGenerator().generateQuestionObjects(
                            result,
                            selectedProfession.value,
                            year.value,
                            title.value
                        )
                        allQuestions.addAll(parsed)
                        erfolgreich = true
                    }
                }

                // Pauses 30 seconds after every chunk, the last one included.
                Thread.sleep(30000)
            }

            if (allQuestions.isEmpty()) {
                CoroutineScope(Dispatchers.Main).launch {
                    ShowFinalError(letzterFehler, uploadState, isUploading)
                }
                return
            }

            QuestionRepository().uploadQuestions(allQuestions)
            CoroutineScope(Dispatchers.Main).launch {
                ShowSavedStatus(allQuestions, pages, uploadState, isUploading)
            }

        } catch (e: Exception) {
            CoroutineScope(Dispatchers.Main).launch {
                ShowErrorStatus(e, uploadState)
            }
            // Questions gathered before the exception are not uploaded.
            isUploading.value = false
        }
    }
