/*
 * Handles a submit from the PDF password modal by reading and writing shared Compose state. An
 * empty field is ignored. When isApiPasswordError is set, the password goes straight to
 * uploadManager.retryWithPassword. Otherwise a pending local PDF becomes the selected file, and
 * its password is stored in pendingPdfPassword for UploadAction to read and send.
 */
package me.didit.sdk.features.document.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.features.document.upload.DocumentUploadManager

private class PasswordSubmitAction(
    private val scope: CoroutineScope,
    private val passwordFieldValue: MutableState<String>,
    private val isApiPasswordError: MutableState<Boolean>,
    private val showPdfPasswordModal: MutableState<Boolean>,
    private val uploadManager: DocumentUploadManager,
    private val pendingPdfData: MutableState<ByteArray?>,
    private val selectedImage: MutableState<Bitmap?>,
    private val selectedImageData: MutableState<ByteArray?>,
    private val selectedMimeType: MutableState<String?>,
    private val selectedFileType: MutableState<FileTypeCategory?>,
    private val pendingPdfPassword: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        val pwd = passwordFieldValue.value
        // An empty password leaves every state untouched, so the modal stays open.
        if (pwd.isNotEmpty()) {
            if (isApiPasswordError.value) {
                // API retry path
                isApiPasswordError.value = false
                showPdfPasswordModal.value = false
                // The field is cleared before the launch; the retry still gets the password
                // because pwd was captured above.
                passwordFieldValue.value = ""
                scope.launch {
                    uploadManager.retryWithPassword(pwd)
                }
            } else {
                // Local PDF path
                showPdfPasswordModal.value = false
                // With no pending PDF bytes, this branch only closes the modal and clears the
                // field.
                pendingPdfData.value?.let { pdfBytes ->
                    selectedImage.value = null
                    selectedImageData.value = pdfBytes
                    selectedMimeType.value = "application/pdf"
                    selectedFileType.value = FileTypeCategory.PDF
                    pendingPdfPassword.value = pwd
                    pendingPdfData.value = null
                }
                passwordFieldValue.value = ""
            }
        }
    }
}
