/*
 * Carries a PDF entry's id, title, category and content as required strings with no defaults.
 */
package com.example.lernappk.data.model

data class PdfDocument(
    val id: String,
    val title: String,
    val category: String,
    val content: String
)
