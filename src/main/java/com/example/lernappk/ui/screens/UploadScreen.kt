/*
 * Lets the user pick a PDF with the system content picker, extracts its text and shows it on
 * screen. A second button sends that text to GeminiService and shows the raw reply. The reply is
 * then parsed into questions, which are stored in the shared QuestionStorage. The remembered
 * states link the two steps: the generate step reads pdfText, so a PDF must be picked first, or
 * the empty initial string is sent.
 */
package com.example.lernappk.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.lernappk.ai.service.GeminiService
import com.example.lernappk.ai.service.QuestionGenerator
import com.example.lernappk.pdf.parser.PdfParser
import com.example.lernappk.util.QuestionStorage

@Composable
fun UploadScreen() {
    val context = LocalContext.current

    val pdfText = remember { mutableStateOf("") }
    val resultText = remember { mutableStateOf("") }
    val pickedUri = remember { mutableStateOf<Uri?>(null) }

    // A cancelled pick delivers null. The null is stored in pickedUri, but the extracted text is
    // left unchanged.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        pickedUri.value = uri
        uri?.let {
            try {
                val parser = PdfParser()
                pdfText.value = parser.extractTextFromPdf(context, it, 1, 2)
            } catch (e: Exception) {
                // Any read failure replaces the text with this message, and a later generate press
                // would send the message itself.
                pdfText.value = "Fehler beim Lesen"
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("PDF Upload", style = MaterialTheme.typography.headlineMedium)

        Spacer(Modifier.height(24.dp))

        // The MIME type filter limits the picker to PDF documents.
        Button(onClick = { launcher.launch("application/pdf") }) {
            Text("PDF auswählen")
        }

        Spacer(Modifier.height(24.dp))

        Text(pdfText.value)

        Spacer(Modifier.height(24.dp))

        Button(
            onClick = {
                val gemini = GeminiService()
                gemini.generateQuestions(pdfText.value) { result ->
                    resultText.value = result

                    // A failed parse is only printed, so QuestionStorage keeps whatever questions
                    // it held before, while the raw reply is still shown.
                    try {
                        val questionGen = QuestionGenerator()
                        val parsed = questionGen.parseQuestions(result)
                        // A successful parse replaces the whole stored question list rather than
                        // appending to it.
                        QuestionStorage.questions = parsed
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        ) {
            Text("Fragen generieren")
        }

        Spacer(Modifier.height(24.dp))

        // Shows the unparsed reply even when parsing fails.
        Text(resultText.value)
    }
}
