/*
 * Starts the upload of the selected file for one side of a document. The file bytes, MIME type and
 * pending password are read from Compose state at each invoke. The document type, country and side
 * are fixed when the action is built. Image uploads are first reported to EventService.
 * uploadDocument then runs in the given scope with UPLOAD as the capture method.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.didit.sdk.core.network.EventService
import me.didit.sdk.features.document.upload.DocumentUploadManager
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.session.ImageCaptureMethod

private class UploadAction(
    private val selectedDocumentType: DocumentType?,
    private val selectedCountry: Country?,
    private val side: DocumentUploadSide,
    private val scope: CoroutineScope,
    private val selectedImageData: MutableState<ByteArray?>,
    private val selectedMimeType: MutableState<String?>,
    private val pendingPdfPassword: MutableState<String?>,
    private val uploadManager: DocumentUploadManager
) : () -> Unit {
    override fun invoke() {
        val imageData = selectedImageData.value
        val mimeType = selectedMimeType.value
        val documentType = selectedDocumentType
        val countryCode = selectedCountry?.code

        // If the bytes, MIME type, document type or country code is null, the call does nothing
        // and no state is touched.
        if (imageData != null && mimeType != null && documentType != null && countryCode != null) {
            val isFront = (side == DocumentUploadSide.FRONT)
            // PDFs skip this report, so only image uploads compute a hash and call
            // documentUploaded.
            if (mimeType != "application/pdf") {
                val photoHash = EventService.sha256Hash(imageData)
                EventService.documentUploaded(isFront, imageData, photoHash, mimeType)
            }
            // Read the pending password and clear it
            val passwordToSend = pendingPdfPassword.value
            // The password is cleared synchronously before the launch, so each stored password
            // goes with at most one upload. The value captured above is what the coroutine sends.
            pendingPdfPassword.value = null
            scope.launch {
                uploadManager.uploadDocument(
                    imageData,
                    mimeType,
                    documentType,
                    countryCode,
                    ImageCaptureMethod.UPLOAD,
                    (side == DocumentUploadSide.BACK),
                    passwordToSend
                )
            }
        }
    }
}
