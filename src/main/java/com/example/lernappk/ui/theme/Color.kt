/*
 * Defines the fixed colour palette: a teal brand trio, separate background, card, soft, line and
 * text shades for light and dark mode, two status colours, and aliases that map older names onto
 * these values.
 */
package com.example.lernappk.ui.theme

import androidx.compose.ui.graphics.Color

// --- Markenfarben ---
val Teal = Color(0xFF0D9488)
val TealDark = Color(0xFF0D7A70)
val TealLight = Color(0xFF2DD4BF)

// --- Hellmodus ---
val LightBackground = Color(0xFFF0FAF8)
val LightCard = Color(0xFFFFFFFF)
val LightSoft = Color(0xFFE3F4F1)
val LightLine = Color(0xFFD5EEEA)
val LightText = Color(0xFF0C312C)
val LightTextMuted = Color(0xFF5C7B76)

// --- Dunkelmodus ---
val DarkBackgroundT = Color(0xFF0C1A18)
val DarkCardT = Color(0xFF13211F)
val DarkSoftT = Color(0xFF18302C)
val DarkLineT = Color(0xFF26403B)
val DarkTextT = Color(0xFFEAF4F1)
val DarkTextMutedT = Color(0xFF8FB3AD)

// --- Status ---
val SuccessGreen = Color(0xFF00C853)
val ErrorRed = Color(0xFFFF1744)

// --- Kompatibilitaets-Aliase ---
val PrimaryYellow = Teal
val AccentYellow  = TealLight
val DarkBackground = DarkBackgroundT
val CardColor      = DarkCardT
val CardBorder     = DarkLineT
val TextWhite      = DarkTextT
val TextGray       = DarkTextMutedT
/**
 * These are aliases of aliases, so they resolve to Teal and TealLight, and changing those base
 * colours recolours them too.
 */
val PrimaryPurple  = PrimaryYellow
val AccentBlue     = AccentYellow

/** Heller Text auf dunklen Flächen (Verwaltung). */
val TextLight = Color(0xFFF1F5F9)
