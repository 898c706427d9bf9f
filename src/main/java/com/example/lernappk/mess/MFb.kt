package com.example.lernappk.mess

/** Feedback-Zeile. */
data class MFb(val text: String, val good: Boolean = false, val bad: Boolean = false)
