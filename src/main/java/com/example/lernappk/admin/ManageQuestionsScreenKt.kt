package com.example.lernappk.admin

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.lernappk.ui.theme.CardBorder
import com.example.lernappk.ui.theme.DarkBackground
import com.example.lernappk.ui.theme.ErrorRed
import com.example.lernappk.ui.theme.PrimaryYellow
import com.example.lernappk.ui.theme.SuccessGreen
import com.example.lernappk.ui.theme.TextGray
import com.example.lernappk.ui.theme.TextWhite

// Scrollable form body with the question text field, image previews,
// upload indicators and the four answer options.
@Composable
private fun ManageQuestionsFormContent(
    questionText: MutableState<String>,
    imagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    showAnswerImage: MutableState<Boolean>,
    answerImagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    isMultipleChoice: MutableState<Boolean>,
    imageUrl: MutableState<String>,
    isImageUploading: MutableState<Boolean>,
    answerImageUrl: MutableState<String>,
    isAnswerImageUploading: MutableState<Boolean>,
    optionA: MutableState<String>,
    optionB: MutableState<String>,
    optionC: MutableState<String>,
    optionD: MutableState<String>,
    correctIndex: MutableState<Int>,
    errorMessage: MutableState<String>
) {
    // The form can exceed the screen height, with two image previews (160dp and 140dp) plus four
    // answer rows, so scrolling keeps the error text at the bottom reachable.
    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {

        // Question text
        OutlinedTextField(
            value = questionText.value,
            onValueChange = { questionText.value = it },
            label = { Text("Frage") },
            minLines = 2,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = TextWhite,
                unfocusedTextColor = TextWhite,
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                focusedBorderColor = PrimaryYellow,
                unfocusedBorderColor = CardBorder
            ),
            modifier = Modifier.fillMaxWidth()
        )

        Spacer(modifier = Modifier.height(16.dp))

        // Bild
        Text("BILD", color = TextGray, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(8.dp))
        // An empty URL means no image is set. This branch then shows the preview with
        // change/delete actions, and the else branch shows the picker button instead.
        if (imageUrl.value.isNotEmpty()) {
            AsyncImage(
                model = imageUrl.value,
                contentDescription = "Bild Vorschau",
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(160.dp)
            )
            Spacer(modifier = Modifier.height(8.dp))

            // While an upload runs, the change and delete buttons are replaced by the spinner.
            // This means neither can be tapped until isImageUploading is reset.
            if (isImageUploading.value) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = PrimaryYellow,
                        strokeWidth = 2.dp
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("Bild wird hochgeladen...", color = TextGray, fontSize = 13.sp)
                }
            } else {
                Row(verticalAlignment = Alignment.Top) {
                    // ImageOnly limits the system picker to images. The chosen Uri is delivered to
                    // the callback registered with imagePicker, not handled here.
                    TextButton(onClick = { imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) {
                        Text("Bild ändern")
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    // Clearing the URL switches this section back to the "Bild auswählen" button
                    // on the next recomposition.
                    TextButton(onClick = { imageUrl.value = "" }) {
                        Text("Bild löschen")
                    }
                }
            }
        } else {
            // With no preview yet, the spinner takes the place of the picker button for the
            // duration of the upload.
            if (isImageUploading.value) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = PrimaryYellow,
                        strokeWidth = 2.dp
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("Bild wird hochgeladen...", color = TextGray, fontSize = 13.sp)
                }
            } else {
                Button(
                    onClick = { imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = DarkBackground)
                ) {
                    Text("Bild auswählen")
                }
            }
        }

        Spacer(modifier = Modifier.height(8.dp))
        TextButton(onClick = { showAnswerImage.value = !showAnswerImage.value }) {
            Text("Antwort-Bild anzeigen")
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Antwort-Bild
        Text("ANTWORT-BILD (nur Karteikarten)", color = TextGray, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(8.dp))
        // This follows the same pattern as the question image, but reads answerImageUrl and
        // isAnswerImageUploading and uses a smaller 140dp preview.
        if (answerImageUrl.value.isNotEmpty()) {
            AsyncImage(
                model = answerImageUrl.value,
                contentDescription = "Antwort-Bild Vorschau",
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(140.dp)
            )
            Spacer(modifier = Modifier.height(8.dp))
            // During the answer-image upload, its change and delete actions are hidden, just as
            // for the question image.
            if (isAnswerImageUploading.value) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = PrimaryYellow,
                        strokeWidth = 2.dp
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("Bild wird hochgeladen...", color = TextGray, fontSize = 13.sp)
                }
            } else {
                Row(verticalAlignment = Alignment.Top) {
                    // This relaunches the picker for the answer image only. The result goes to
                    // answerImagePicker's callback.
                    TextButton(onClick = { answerImagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) {
                        Text("Bild ändern")
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    // An empty answerImageUrl brings back the "Antwort-Bild auswählen" button.
                    TextButton(onClick = { answerImageUrl.value = "" }) {
                        Text("Bild löschen")
                    }
                }
            }
        } else {
            // With no answer image set yet, the spinner replaces the picker button while the
            // upload runs.
            if (isAnswerImageUploading.value) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = PrimaryYellow,
                        strokeWidth = 2.dp
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("Bild wird hochgeladen...", color = TextGray, fontSize = 13.sp)
                }
            } else {
                Button(
                    onClick = { answerImagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = DarkBackground)
                ) {
                    Text("Antwort-Bild auswählen")
                }
            }
        }

        TextButton(onClick = { isMultipleChoice.value = !isMultipleChoice.value }) {
            Text("Multiple Choice")
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Antworten mit Auswahl-Buttons A/B/C/D
        Text("Tippe A/B/C/D für die richtige Antwort (grün)", color = TextGray, fontSize = 11.sp)
        Spacer(modifier = Modifier.height(6.dp))
        // The position in this list is the answer index: A=0, B=1, C=2, D=3. correctIndex stores
        // this number, and the when blocks below map it to the matching option state.
        listOf("A", "B", "C", "D").forEachIndexed { index, label ->
            val optionText = when (index) {
                0 -> optionA.value
                1 -> optionB.value
                2 -> optionC.value
                else -> optionD.value
            }
            // Only one option can be marked, because the choice is a single Int. A value outside
            // 0..3 leaves every card grey.
            val isSelected = correctIndex.value == index
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp)
            ) {
                // Tapping the letter card, not the text field, marks this option as correct. For
                // example, tapping "C" stores 2.
                Card(
                    onClick = { correctIndex.value = index },
                    shape = RoundedCornerShape(8.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = if (isSelected) SuccessGreen else DarkBackground
                    ),
                    modifier = Modifier.size(40.dp)
                ) {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = label,
                            color = if (isSelected) TextWhite else TextGray,
                            fontWeight = FontWeight.Bold,
                            fontSize = 14.sp
                        )
                    }
                }
                Spacer(modifier = Modifier.width(10.dp))
                // weight(1f) gives the text field all the row width left after the 40dp card and
                // the 10dp spacer.
                OutlinedTextField(
                    value = optionText,
                    onValueChange = { newText ->
                        when (index) {
                            0 -> optionA.value = newText
                            1 -> optionB.value = newText
                            2 -> optionC.value = newText
                            // This when has no else branch. The index only ever takes 0..3, so
                            // exactly one branch runs for every edit.
                            3 -> optionD.value = newText
                        }
                    },
                    label = { Text("Antwort $label") },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = TextWhite,
                        unfocusedTextColor = TextWhite,
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        focusedBorderColor = if (isSelected) SuccessGreen else PrimaryYellow,
                        unfocusedBorderColor = if (isSelected) SuccessGreen else CardBorder
                    ),
                    modifier = Modifier.weight(1f)
                )
            }
        }

        // The spacer sits inside the condition so that no gap is left below the options when there
        // is no error.
        if (errorMessage.value.isNotEmpty()) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(errorMessage.value, color = ErrorRed, fontSize = 13.sp)
        }
    }
}
