package com.example.lernappk.admin

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.lernappk.data.model.Question
import com.google.firebase.storage.FirebaseStorage
import java.util.UUID

// Lese- und Schreibzugriffe auf die Compose-Zustaende des Bildschirms.
fun getQuestionList(state: MutableState<List<Pair<String, Question>>>): List<Pair<String, Question>> = state.value
/**
 * Each helper only reads or writes value; writes make Compose recompose every reader of that
 * state.
 */
fun isBusy(state: MutableState<Boolean>): Boolean = state.value
fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun getDraftText(state: MutableState<String>): String = state.value
fun isEditing(state: MutableState<Boolean>): Boolean = state.value
fun setEditing(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun getSelectedPair(state: MutableState<Pair<String, Question>?>): Pair<String, Question>? = state.value
fun getPendingPair(state: MutableState<Pair<String, Question>?>): Pair<String, Question>? = state.value
fun getFilterText(state: MutableState<String>): String = state.value
fun isShowingDialog(state: MutableState<Boolean>): Boolean = state.value
fun setShowingDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun isConfirming(state: MutableState<Boolean>): Boolean = state.value
fun setConfirming(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun getQuestionText(state: MutableState<String>): String = state.value
fun getAnswerA(state: MutableState<String>): String = state.value
fun getAnswerB(state: MutableState<String>): String = state.value
fun getAnswerC(state: MutableState<String>): String = state.value
fun getAnswerD(state: MutableState<String>): String = state.value
fun getCorrectIndex(state: MutableState<Int>): Int = state.value
fun setCorrectIndex(state: MutableState<Int>, value: Int) { state.value = value }
fun isSaving(state: MutableState<Boolean>): Boolean = state.value
fun setSaving(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun getErrorMessage(state: MutableState<String>): String = state.value
fun getImageUrl(state: MutableState<String>): String = state.value
fun isImageUploading(state: MutableState<Boolean>): Boolean = state.value
fun setImageUploading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun isDeleting(state: MutableState<Boolean>): Boolean = state.value
fun setDeleting(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun getAnswerImageUrl(state: MutableState<String>): String = state.value
fun isAnswerUploading(state: MutableState<Boolean>): Boolean = state.value
fun setAnswerUploading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun isSubmitted(state: MutableState<Boolean>): Boolean = state.value
fun setSubmitted(state: MutableState<Boolean>, value: Boolean) { state.value = value }

fun setPendingPair(state: MutableState<Pair<String, Question>?>, pair: Pair<String, Question>?) {
    state.value = pair
}

fun setErrorMessage(state: MutableState<String>, value: String) {
    state.value = value
}

fun setImageUrl(state: MutableState<String>, value: String) {
    state.value = value
}

fun setAnswerImageUrl(state: MutableState<String>, value: String) {
    state.value = value
}

// Laedt das gewaehlte Fragebild nach Firebase Storage hoch und uebernimmt danach dessen Download-URL.
fun onQuestionImagePicked(
    context: Context,
    storage: FirebaseStorage,
    imageUploading: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    draftImageUrl: MutableState<String>,
    uri: Uri?
) {
    if (uri != null) {
        // The flag is raised before reading so the screen shows the upload as running, and the old
        // error is cleared for the new attempt.
        setImageUploading(imageUploading, true)
        setErrorMessage(errorMessage, "")
        // The whole file is read into memory; a null stream yields null bytes and takes the error
        // branch below.
        val stream = context.contentResolver.openInputStream(uri)
        val bytes = stream?.readBytes()
        stream?.close()
        if (bytes == null) {
            setImageUploading(imageUploading, false)
            setErrorMessage(errorMessage, "Bild konnte nicht gelesen werden")
        } else {
            // A random UUID gives each pick its own object, so an earlier image is never
            // overwritten; the edit_ prefix separates question images from answer_ images.
            val fileName = "quiz_images/edit_${UUID.randomUUID()}.jpg"
            val ref = storage.reference.child(fileName)
            ref.putBytes(bytes)
                .addOnSuccessListener {
                    // The download URL exists only after the upload has finished, so it is
                    // requested here, and the busy flag is cleared only once the URL has been
                    // stored.
                    ref.downloadUrl.addOnSuccessListener { downloadUrl ->
                        setImageUrl(draftImageUrl, downloadUrl.toString())
                        setImageUploading(imageUploading, false)
                    }
                }
                .addOnFailureListener {
                    // This listener belongs to putBytes, so it covers a failed upload, not the URL
                    // lookup.
                    setImageUploading(imageUploading, false)
                    setErrorMessage(errorMessage, "Bild-Upload fehlgeschlagen")
                }
        }
    }
}

// Laedt das gewaehlte Antwortbild nach Firebase Storage hoch und uebernimmt danach dessen Download-URL.
fun onAnswerImagePicked(
    context: Context,
    storage: FirebaseStorage,
    answerImageUploading: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    draftAnswerImageUrl: MutableState<String>,
    uri: Uri?
) {
    if (uri != null) {
        setAnswerUploading(answerImageUploading, true)
        setErrorMessage(errorMessage, "")
        val stream = context.contentResolver.openInputStream(uri)
        val bytes = stream?.readBytes()
        stream?.close()
        if (bytes == null) {
            setAnswerUploading(answerImageUploading, false)
            setErrorMessage(errorMessage, "Bild konnte nicht gelesen werden")
        } else {
            // The answer_ prefix and a fresh UUID keep answer images apart from question images
            // and from each other.
            val fileName = "quiz_images/answer_${UUID.randomUUID()}.jpg"
            val ref = storage.reference.child(fileName)
            ref.putBytes(bytes)
                .addOnSuccessListener {
                    // As with the question image, the answer flag is cleared only after the URL
                    // has been stored.
                    ref.downloadUrl.addOnSuccessListener { downloadUrl ->
                        setAnswerImageUrl(draftAnswerImageUrl, downloadUrl.toString())
                        setAnswerUploading(answerImageUploading, false)
                    }
                }
                .addOnFailureListener {
                    setAnswerUploading(answerImageUploading, false)
                    setErrorMessage(errorMessage, "Antwort-Bild-Upload fehlgeschlagen")
                }
        }
    }
}

// Schliesst den Bearbeitungsdialog nur, solange weder gespeichert noch das Fragebild hochgeladen wird.
fun onSubmitCheck(
    saving: MutableState<Boolean>,
    imageUploading: MutableState<Boolean>,
    editTarget: MutableState<Pair<String, Question>?>
) {
    // Returning here keeps the draft open while a save or question-image upload is still running;
    // the answer-image flag is not checked.
    if (isSaving(saving) || isImageUploading(imageUploading)) return
    // A null edit target is what closes the dialog.
    setPendingPair(editTarget, null)
}
