package com.example.lernappk.ui.theme

// Eigene Datei: in Color.kt ergäben "teal" und "Teal" denselben JVM-Getter.
// --- Kleingeschriebene Namen, wie die Bildschirme sie importieren ---
val teal = Teal
val tealLight = TealLight
val lightBackground = LightBackground
val lightText = LightText
val lightCard = LightCard
val darkBackgroundT = DarkBackgroundT
val darkTextT = DarkTextT
val darkCardT = DarkCardT
val errorRed = ErrorRed
val successGreen = SuccessGreen
val primaryYellow = PrimaryYellow
val accentBlue = AccentBlue
val darkBackground = DarkBackground
val cardColor = CardColor
val textWhite = TextWhite
val textGray = TextGray
