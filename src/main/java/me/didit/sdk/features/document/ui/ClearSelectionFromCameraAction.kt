/*
 * Delegates to clearSelection with the same upload manager and selection states as
 * ClearSelectionAction and ClearSelectionFromPickerAction.
 */
package me.didit.sdk.features.document.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.features.document.upload.DocumentUploadManager

private class ClearSelectionFromCameraAction(
    private val uploadManager: DocumentUploadManager,
    private val selectedImage: MutableState<Bitmap?>,
    private val selectedImageData: MutableState<ByteArray?>,
    private val selectedMimeType: MutableState<String?>,
    private val selectedFileType: MutableState<FileTypeCategory?>,
    private val pendingPdfPassword: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // No camera state is held here. Because the call matches the other clear actions, changing
        // what clearing does means changing clearSelection, not this class.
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
