/*
 * Composable function object that renders a profession's name as padded text. The selection flag
 * and color scheme are fixed when it is constructed, so a change of selection needs a new
 * instance. It is invoked with a ColumnScope receiver argument, matching column-scoped content
 * slots.
 */
package com.example.lernappk.admin

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.lernappk.profession.Profession

// Card content showing a profession name, white and bold when selected.
class ProfessionLabel(private val profession: Profession, private val isSelected: Boolean, private val colorScheme: ColorScheme) {
    @Composable
    operator fun invoke(
        columnScope: ColumnScope
    ) {
        androidx.compose.material3.Text(
            text = profession.name,
            modifier = Modifier.padding(14.dp),
            color = if (isSelected) Color.White else colorScheme.onSurface,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
        )
    }
}
