/*
 * Builds download URLs for named PNG illustrations in a Firebase Storage bucket and shows them as
 * cropped, rounded images loaded through Coil. Illu composes an image only when illuUrl finds the
 * name in TOKENS.
 */
package com.example.lernappk.ui

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

// Illustrationen als PNG, abrufbar über feste Download-Tokens je Name.
private const val storageBaseUrl =
    "https://firebasestorage.googleapis.com/v0/b/app-bucket.example/o/illustrations%2F"

private val TOKENS = mapOf(
    "dossier" to "<token-dossier>",
    "visualisierungen" to "<token-visualisierungen>",
    "karteikarten" to "<token-karteikarten>",
    "auswertung" to "<token-auswertung>",
    "quiz" to "<token-quiz>",
    "rangliste" to "<token-rangliste>",
    "profil" to "<token-profil>",
    "primarschule" to "<token-primarschule>",
    "oberstufe" to "<token-oberstufe>",
    "home" to "<token-home>",
    "foto" to "<token-foto>",
    "doku" to "<token-doku>",
    "notiz" to "<token-notiz>",
    "lerndoku" to "<token-lerndoku>",
    "checkliste" to "<token-checkliste>",
    "training" to "<token-training>",
    "freischalten" to "<token-freischalten>",
    "kinder" to "<token-kinder>",
    "sekundarschule" to "<token-sekundarschule>",
    "realschule" to "<token-realschule>",
)

/**
 * The map key is used both for the lookup and as the file name after the encoded slash "%2F". For
 * "quiz", the result is the base URL, then "quiz.png?alt=media&token=", then the quiz entry. An
 * unknown name gives null.
 */
fun illuUrl(name: String): String? =
    TOKENS[name]?.let { "$storageBaseUrl$name.png?alt=media&token=$it" }

@Composable
fun Illu(name: String, size: Int = 44, radius: Int = 12) {
    // An unknown name returns early, so nothing is composed and no layout space is taken.
    val url = illuUrl(name) ?: return
    // Crop scales the image to fill the square and cuts off the overflow before the corners are
    // clipped.
    AsyncImage(
        model = url,
        contentDescription = null,
        modifier = Modifier
            .size(size.dp)
            .clip(RoundedCornerShape(radius.dp)),
        contentScale = ContentScale.Crop,
    )
}
