package com.example.lernappk.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared, state-free list item of the project lead level screen
object ComposableSingletonsProjektleiterStufeScreenKt {
    /**
     * This is a fixed 24 dp gap used as a list item. It captures nothing, so the same instance is
     * reused on every pass.
     */
    internal val itemSpacer: @Composable LazyItemScope.() -> Unit =
        {
            Spacer(modifier = Modifier.height(24.dp))
        }
}
