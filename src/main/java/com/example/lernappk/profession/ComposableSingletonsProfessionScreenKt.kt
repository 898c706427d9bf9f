/*
 * Holds one shared composable lambda that draws the filled Bolt icon from the Material icon set.
 * It has 16 dp padding on every side and a null content description, so accessibility services get
 * no label for it.
 */
package com.example.lernappk.profession

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Composable lambda used by the profession screen: a padded "Bolt" icon.
internal object ComposableSingletonsProfessionScreenKt {
    internal val boltIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Bolt,
            contentDescription = null,
            modifier = Modifier.padding(16.dp)
        )
    }
}
