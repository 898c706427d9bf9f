package com.example.lernappk.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

// Shared, state-free button contents of the quiz screen
object `ComposableSingletons$QuizScreenKt` {
    /**
     * The underscore in the name corresponds to the minus in key -1487458431, so change both
     * together.
     */
    internal val `lambda$_1487458431`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            -1487458431,
            false,
            @Composable { _: RowScope ->
                Text(
                    text = "Super!",
                    color = Color.White,
                    fontWeight = FontWeight.Bold
                )
                Unit
            }) as @Composable RowScope.() -> Unit

    /**
     * White bold text, as in the other two labels, needs a coloured container behind it to stay
     * readable. Only the wording differs between them.
     */
    internal val `lambda$1320588959`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            1320588959,
            false,
            @Composable { _: RowScope ->
                Text(
                    text = "Weitermachen",
                    color = Color.White,
                    fontWeight = FontWeight.Bold
                )
                Unit
            }) as @Composable RowScope.() -> Unit

    internal val `lambda$1665303233`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            1665303233,
            false,
            @Composable { _: RowScope ->
                Text(
                    text = "Weiter",
                    color = Color.White,
                    fontWeight = FontWeight.Bold
                )
                Unit
            }) as @Composable RowScope.() -> Unit
}
