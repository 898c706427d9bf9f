package com.example.lernappk.mess

/** Multiple-Choice-Diagnose: Antwortoptionen und Index der richtigen Option. */
data class MessDiagnose(val optionen: List<String>, val richtig: Int)
