/*
 * Bundles an id, an ImageVector icon, a title and a sub text.
 */
package com.example.lernappk.viz

import androidx.compose.ui.graphics.vector.ImageVector

internal data class VizItem(
    val id: String,
    val icon: ImageVector,
    val title: String,
    val sub: String,
)
