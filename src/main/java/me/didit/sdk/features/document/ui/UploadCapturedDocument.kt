/*
 * Hands a camera-scanned document image, its side and its recorded video segments to the upload
 * manager.
 */
package me.didit.sdk.features.document.ui

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import me.didit.sdk.features.document.upload.DocumentUploadManager
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.session.ImageCaptureMethod

internal suspend fun uploadCapturedDocument(
    uploadManager: DocumentUploadManager,
    bitmap: Bitmap,
    docType: DocumentType,
    countryCode: String,
    side: DocumentCaptureSide,
    capturedVideoSegments: List<ByteArray>,
    frontCameraImage: MutableState<Bitmap?>
) {
    // The capture method is always CAMERA_SCAN. The back-side flag is true only for BACK.
    // frontCameraImage is read when the upload starts and may be null.
    uploadManager.uploadDocument(
        bitmap,
        docType,
        countryCode,
        ImageCaptureMethod.CAMERA_SCAN,
        side == DocumentCaptureSide.BACK,
        frontCameraImage.value,
        capturedVideoSegments
    )
}
