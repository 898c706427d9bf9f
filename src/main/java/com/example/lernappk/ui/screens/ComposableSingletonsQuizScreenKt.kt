/*
 * Holds fixed white, bold button labels for the quiz screen as lambdas that capture nothing, so
 * each one is created once and reused on every recomposition. Their RowScope receiver lets them be
 * passed directly as a button's content.
 */
package com.example.lernappk.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

// Shared, state-free button contents of the quiz screen
object ComposableSingletonsQuizScreenKt {
    /**
     * Shows the text "Super!".
     */
    internal val achievementOkLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Super!",
                color = Color.White,
                fontWeight = FontWeight.Bold
            )
        }

    /**
     * Differs from the other labels only in its text.
     */
    internal val keepGoingLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Weitermachen",
                color = Color.White,
                fontWeight = FontWeight.Bold
            )
        }

    /**
     * Shows the shorter text "Weiter".
     */
    internal val continueLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Weiter",
                color = Color.White,
                fontWeight = FontWeight.Bold
            )
        }
}
