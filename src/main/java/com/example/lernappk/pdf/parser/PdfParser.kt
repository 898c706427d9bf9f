/*
 * Extracts the text of an inclusive, 1-based page range from a PDF behind a content Uri using
 * PDFBox; any exception is printed and yields an empty string.
 */
package com.example.lernappk.pdf.parser

import android.content.Context
import android.net.Uri
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper

class PdfParser {
    // extrahiert den Text des angegebenen Seitenbereichs, bei Fehlern ""
    fun extractTextFromPdf(context: Context, uri: Uri, startPage: Int, endPage: Int): String {
        // PDFBox needs its resources loaded before any document is parsed.
        PDFBoxResourceLoader.init(context)
        return try {
            val inputStream = context.contentResolver.openInputStream(uri)
            val stripper = PDFTextStripper().apply {
                this.startPage = startPage
                this.endPage = endPage
            }
            // use closes both document and stream even if getText throws.
            inputStream.use { stream ->
                PDDocument.load(stream).use { document -> stripper.getText(document) }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }
}
