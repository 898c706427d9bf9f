/*
 * Shows a centered splash layout on the theme background: a large text line, the app title, a
 * dimmed subtitle and a thin teal spinner. Once the screen first enters composition, it waits two
 * seconds and then calls onFinished a single time.
 */
package com.example.lernappk.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.lernappk.ui.theme.teal
import kotlinx.coroutines.delay

@Composable
fun SplashScreen(onFinished: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    // The subtitle uses the onBackground color at 55 % opacity, so it reads as secondary to the
    // title.
    val textDim = cs.onBackground.copy(alpha = 0.55f)

    // Because the key is Unit, the effect starts once on entering composition and recomposition
    // does not restart it. If the screen leaves composition before the delay ends, the coroutine
    // is cancelled and onFinished is never called.
    LaunchedEffect(Unit) {
        delay(2_000)
        onFinished()
    }

    Box(
        modifier = Modifier.fillMaxSize().background(cs.background),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("", fontSize = 72.sp)
            Spacer(Modifier.height(16.dp))
            Text("LernStrom",
                color = cs.onBackground, fontSize = 38.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text("Lernen für viele Berufe", color = textDim, fontSize = 14.sp)
            Spacer(Modifier.height(48.dp))
            // No progress value is given, so the spinner stays indeterminate and animates until
            // the screen is removed.
            CircularProgressIndicator(color = teal, strokeWidth = 2.dp)
        }
    }
}
