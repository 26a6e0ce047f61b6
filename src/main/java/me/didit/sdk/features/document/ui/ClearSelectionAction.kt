/*
 * Clears the current selection by handing the upload manager and the selection states to
 * clearSelection.
 */
package me.didit.sdk.features.document.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.features.document.upload.DocumentUploadManager

private class ClearSelectionAction(
    private val uploadManager: DocumentUploadManager,
    private val selectedImage: MutableState<Bitmap?>,
    private val selectedImageData: MutableState<ByteArray?>,
    private val selectedMimeType: MutableState<String?>,
    private val selectedFileType: MutableState<FileTypeCategory?>,
    private val pendingPdfPassword: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // All five selection states, including pendingPdfPassword, go to clearSelection together
        // with the upload manager. ClearSelectionFromPickerAction and
        // ClearSelectionFromCameraAction make exactly the same call with the same arguments.
        clearSelection(
            uploadManager,
            selectedImage,
            selectedImageData,
            selectedMimeType,
            selectedFileType,
            pendingPdfPassword
        )
    }
}
