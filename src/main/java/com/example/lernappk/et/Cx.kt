package com.example.lernappk.et

// Komplexe Zahl (Realteil, Imaginärteil)
data class Cx(val re: Double = 0.0, val im: Double = 0.0)
