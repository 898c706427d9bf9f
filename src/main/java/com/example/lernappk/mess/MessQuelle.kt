package com.example.lernappk.mess

/** Spannungsquelle. */
data class MessQuelle(val typ: String, val u: Double, val f: Double)
