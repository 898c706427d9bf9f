/*
 * One dossier entry (type, title, text, link, cards, blocks, creation time); every field has a
 * default value.
 */
package com.example.lernappk.dossier

data class DossierItem(
    val id: String = "",
    val typ: String = "notiz",
    val title: String = "",
    val text: String = "",
    val url: String = "",
    val storagePath: String = "",
    val cards: List<DossierCard> = emptyList(),
    val blocks: List<DossierBlock> = emptyList(),
    val createdAt: Long = 0,
)
