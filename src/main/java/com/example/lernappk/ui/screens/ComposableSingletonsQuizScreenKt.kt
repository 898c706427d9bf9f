package com.example.lernappk.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

// Shared, state-free button contents of the quiz screen
object ComposableSingletonsQuizScreenKt {
    internal val `lambda$_1487458431`: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Super!",
                color = Color.White,
                fontWeight = FontWeight.Bold
            )
        }

    /**
     * White bold text, as in the other two labels, needs a coloured container behind it to stay
     * readable. Only the wording differs between them.
     */
    internal val `lambda$1320588959`: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Weitermachen",
                color = Color.White,
                fontWeight = FontWeight.Bold
            )
        }

    internal val `lambda$1665303233`: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Weiter",
                color = Color.White,
                fontWeight = FontWeight.Bold
            )
        }
}
