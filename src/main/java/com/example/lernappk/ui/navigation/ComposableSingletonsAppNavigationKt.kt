/*
 * Holds one composable lambda for the upload destination in a private field, and the getter
 * returns that same instance on every read.
 */
package com.example.lernappk.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.example.lernappk.ui.screens.UploadScreen

internal object ComposableSingletonsAppNavigationKt {
    // Content of the upload destination
    private val uploadLambda: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
            @Composable
            {
                // The NavBackStackEntry argument goes unused, and UploadScreen gets no parameters.
                UploadScreen()
            }
    internal val uploadContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit
        get() = uploadLambda
}
