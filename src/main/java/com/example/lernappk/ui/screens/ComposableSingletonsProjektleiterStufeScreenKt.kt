package com.example.lernappk.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared, state-free list item of the project lead level screen
object `ComposableSingletons$ProjektleiterStufeScreenKt` {
    /**
     * This is a fixed 24 dp gap used as a list item. It captures nothing and is not tracked, so
     * the same instance is reused on every pass.
     */
    internal val `lambda$1587858768`: @Composable LazyItemScope.() -> Unit =
        composableLambdaInstance(
            1587858768,
            false,
            @Composable {
                    _: LazyItemScope ->
                Spacer(modifier = Modifier.height(24.dp))
                Unit
            }) as @Composable LazyItemScope.() -> Unit
}
