package com.example.lernappk.ai.pdf

import android.content.Context
import android.net.Uri
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper

class PdfTextExtractor {
    /** Der Text jeder Seite, in Seitenreihenfolge (wie PdfParser, aber Seite für Seite). */
    fun extractPageTexts(context: Context, uri: Uri): List<String> {
        PDFBoxResourceLoader.init(context)
        val input = context.contentResolver.openInputStream(uri) ?: return emptyList()
        return input.use { PDDocument.load(it) }.use { document ->
            val stripper = PDFTextStripper()
            // Pages are 1-based and inclusive: start = end = n reads page n alone.
            (1..document.numberOfPages).map { n ->
                stripper.startPage = n
                stripper.endPage = n
                stripper.getText(document)
            }
        }
    }
}
