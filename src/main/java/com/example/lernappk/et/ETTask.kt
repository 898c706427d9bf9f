package com.example.lernappk.et

// ===================== Daten =====================

data class ETTask(
    val thema: String,
    val frage: String,
    val circuit: String,
    val loesung: String,
    val weg: List<String>,
    val gegeben: String = "",
    val topicKey: String = "",
    val formeln: List<String> = emptyList()
)
