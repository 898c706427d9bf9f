/*
 * Renders one course as a card in the admin course list and lets the admin rename it in a dialog.
 * The card row reads its course from the given list by index, and its local state is a flag for
 * whether the dialog is open plus the text being edited. Saving writes the new title to that
 * course's Firestore document and, after the write succeeds, replaces the matching entry in the
 * shared courses state so the list redraws. Tapping the card itself navigates to the course's
 * questions.
 */
package com.example.lernappk.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.example.lernappk.ui.navigation.Routes

import com.google.firebase.firestore.FirebaseFirestore

/** One course row of the admin course list, with a dialog to rename the course. */
@Composable
fun LazyItemScope.CourseItemContent(
    items: List<CourseEntry>,
    index: Int,
    cs: ColorScheme,
    navController: NavHostController,
    db: FirebaseFirestore,
    accent: Color,
    courses: MutableState<List<CourseEntry>>,
    textDim: Color
) {
    // The index must be within items, or this lookup throws; the course is read again on every
    // recomposition.
    val course = items[index]
    val showEditDialog = remember { mutableStateOf(false) }
    // The buffer is seeded from the title only on first composition, so text typed and then
    // cancelled is still there when the dialog reopens.
    val editTitle = remember { mutableStateOf(course.title) }

    // The dialog exists only while the flag is true; Save, Cancel and dismissing all reset it, and
    // Save closes it at once whether or not a write was started or succeeded.
    if (showEditDialog.value) {
        AlertDialog(
            onDismissRequest = { showEditDialog.value = false },
            title = {
                Text("Edit Course Name", color = cs.onSurface)
            },
            text = {
                OutlinedTextField(
                    value = editTitle.value,
                    onValueChange = { editTitle.value = it },
                    shape = RoundedCornerShape(12.dp),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        unfocusedContainerColor = cs.surface,
                        focusedContainerColor = cs.surface,
                        focusedBorderColor = accent,
                        unfocusedBorderColor = textDim
                    )
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    val newTitle = editTitle.value.trim()
                    if (newTitle.isNotBlank() && newTitle != course.title) {
                        // Firestore is written only when the trimmed title is non-blank and
                        // differs from the current one.
                        db.collection("courses").document(course.courseId)
                            .update("title", newTitle)
                            .addOnSuccessListener {
                                // Runs asynchronously once the write succeeds; if it fails, the
                                // local list is left unchanged. Only the entry with the same
                                // courseId is copied with the new title, e.g. [A "Math", B "Bio"]
                                // renamed A to "Algebra" gives [A "Algebra", B "Bio"]. Assigning a
                                // new list, rather than changing the old one, is what makes the
                                // state report a change.
                                courses.value =
                                    courses.value.map {
                                        if (it.courseId == course.courseId) it.copy(title = newTitle) else it
                                    }
                            }
                    }
                    showEditDialog.value = false
                }, colors = ButtonDefaults.textButtonColors(contentColor = accent)) {
                    Text("Save")
                }
            },
            dismissButton = {
                TextButton(onClick = { showEditDialog.value = false }) {
                    Text(
                        "Cancel",
                        color = textDim
                    )
                }
            },
            containerColor = cs.surface
        )
    }

    // Tapping the card opens the course's questions, passing the title as shown in this
    // composition (questions name their course by title).
    Card(
        onClick = { navController.navigate(Routes.ManageQuestions.createRoute(course.title)) },
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = cs.surface)
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight makes the text column take all leftover width, which pushes the edit
            // button and chevron to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    course.title,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = cs.onSurface
                )
                // A blank category, whether empty or only whitespace, gets no second line.
                if (course.category.isNotBlank()) {
                    Text(
                        text = course.category,
                        style = MaterialTheme.typography.labelSmall,
                        color = textDim
                    )
                }
            }
            // The button's own click handler takes the tap here, so it opens the rename dialog
            // instead of running the card's navigation.
            IconButton(onClick = { showEditDialog.value = true }) {
                Icon(
                    Icons.Default.Edit,
                    contentDescription = "Edit",
                    tint = accent
                )
            }
            // The chevron is decorative, so it has no content description for accessibility
            // services to read.
            Icon(
                Icons.Default.ChevronRight,
                contentDescription = null,
                tint = textDim
            )
        }
    }
}
