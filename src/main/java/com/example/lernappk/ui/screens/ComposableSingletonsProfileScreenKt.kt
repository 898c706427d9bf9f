package com.example.lernappk.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.lernappk.ui.theme.errorRed

// Shared, state-free button contents of the profile screen
object `ComposableSingletons$ProfileScreenKt` {
    /**
     * The first argument is the group key, and it matches the name suffix. Tracked is false
     * because the body reads no state, so one stored instance serves every recomposition.
     */
    internal val `lambda$1810636536`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            1810636536,
            false,
            @Composable { _: RowScope ->
                Text(
                    text = "Weiter so!",
                    color = Color.White,
                    fontWeight = FontWeight.Bold
                )
                Unit
            }) as @Composable RowScope.() -> Unit

    internal val `lambda$1450961411`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            1450961411,
            false,
            @Composable { _: RowScope ->
                Text(
                    text = "Speichern",
                    color = Color.White,
                    fontWeight = FontWeight.Bold
                )
                Unit
            }) as @Composable RowScope.() -> Unit

    /**
     * The leading underscore in the name stands for the minus sign of key -133958696, so keep the
     * name and the key in step when editing.
     */
    internal val `lambda$_133958696`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            -133958696,
            false,
            @Composable { _: RowScope ->
                Text(text = "Schliessen")
                Unit
            }) as @Composable RowScope.() -> Unit

    internal val `lambda$_1082010662`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            -1082010662,
            false,
            @Composable { _: RowScope ->
                Text(text = "\u00c4ndern")
                Unit
            }) as @Composable RowScope.() -> Unit

    /**
     * Only this label sets its own size and uses errorRed instead of white, which sets logout
     * apart from the other buttons here.
     */
    internal val `lambda$_1168035929`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            -1168035929,
            false,
            @Composable { _: RowScope ->
                Text(
                    text = "Ausloggen",
                    color = errorRed,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
                Unit
            }) as @Composable RowScope.() -> Unit
}
