/*
 * Returns the document picker to its empty state. Each of the five states, which hold the chosen
 * bitmap, its raw bytes, MIME type, file category and pending PDF password, is set to null so
 * readers recompose with no selection, and the upload manager's reset is called last.
 */
package me.didit.sdk.features.document.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.features.document.upload.DocumentUploadManager

/** Drops the chosen file and its PDF password, and resets the upload. */
internal fun clearSelection(
    uploadManager: DocumentUploadManager,
    selectedImage: MutableState<Bitmap?>,
    selectedImageData: MutableState<ByteArray?>,
    selectedMimeType: MutableState<String?>,
    selectedFileType: MutableState<FileTypeCategory?>,
    pendingPdfPassword: MutableState<String?>,
) {
    selectedImage.value = null
    selectedImageData.value = null
    selectedMimeType.value = null
    selectedFileType.value = null
    pendingPdfPassword.value = null
    uploadManager.reset()
}
