/*
 * The capture of one document side: takes the photo, stops the video recorder, builds the
 * CapturedDocument and hands it to the review (the quality check), or uploads it directly when no
 * review is wanted. A failed photo restarts the camera and scanning goes on.
 */
package me.didit.sdk.features.document.ui

import android.graphics.Bitmap
import android.graphics.Rect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.didit.sdk.core.ml.DetectionState
import me.didit.sdk.core.ml.DocumentDetectionManager
import me.didit.sdk.core.ml.VideoSegmentRecorder
import me.didit.sdk.core.network.CameraErrorCodes
import me.didit.sdk.core.network.EventService
import me.didit.sdk.features.document.CapturedDocument
import me.didit.sdk.features.document.camera.CameraManager
import me.didit.sdk.features.document.camera.ImageProcessor
import me.didit.sdk.features.document.upload.DocumentUploadManager
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep

/** JPEG quality of the hashed photo, the one the upload sends. */
private const val PHOTO_JPEG_QUALITY = 90

internal fun triggerCapture(
    cameraManager: CameraManager,
    detectionManager: DocumentDetectionManager,
    videoRecorder: VideoSegmentRecorder,
    eventStep: SessionEventStep,
    side: DocumentCaptureSide,
    isCapturing: MutableState<Boolean>,
    capturedImage: MutableState<Bitmap?>,
    consecutiveEmptySegmentCaptures: MutableIntState,
    cameraRestartKey: MutableIntState,
    onCaptureForReview: (CapturedDocument) -> Unit,
    selectedDocumentType: DocumentType,
    selectedCountry: Country,
    scope: CoroutineScope,
    frontCameraImage: MutableState<Bitmap?>,
    uploadManager: DocumentUploadManager,
    reviewBeforeUpload: Boolean,
) {
    // The auto-capture and the button may both fire: one capture at a time.
    if (isCapturing.value) return
    isCapturing.value = true
    // An auto-capture has already marked the detection captured; any other capture is the button's.
    val isAutoCapture = detectionManager.state.value is DetectionState.Captured
    if (!isAutoCapture) detectionManager.handleManualCapture()
    val closeness = detectionManager.closenessScore.value
    cameraManager.isFrameProcessingEnabled = false

    cameraManager.capturePhoto { photo, cropRect ->
        if (photo == null) {
            EventService.cameraErrorLog(
                CameraErrorCodes.PHOTO_BLOB_NULL,
                eventStep,
                SessionEventComponent.DOCUMENT_CAMERA,
                "The camera returned no photo",
            )
            detectionManager.reset()
            cameraManager.isFrameProcessingEnabled = true
            isCapturing.value = false
            cameraRestartKey.intValue++
            return@capturePhoto
        }
        // The photo keeps what the preview showed (the crop of the shared view port).
        val image = cropRect?.let { cropTo(photo, it) } ?: photo
        capturedImage.value = image
        scope.launch {
            val segments = withContext(Dispatchers.IO) {
                videoRecorder.stop().map { file -> file.readBytes().also { file.delete() } }
            }
            if (segments.isEmpty()) {
                consecutiveEmptySegmentCaptures.intValue++
                EventService.cameraErrorLog(
                    CameraErrorCodes.NO_VIDEO_BLOBS,
                    eventStep,
                    SessionEventComponent.DOCUMENT_CAMERA,
                    additionalData = mapOf("consecutive_captures" to consecutiveEmptySegmentCaptures.intValue),
                )
            } else {
                consecutiveEmptySegmentCaptures.intValue = 0
            }
            val jpeg = withContext(Dispatchers.Default) { ImageProcessor.compressToJpeg(image, PHOTO_JPEG_QUALITY) }
            val document = CapturedDocument(
                image = image,
                displayImage = null,
                captureData = mapOf(
                    "capture_mode" to if (isAutoCapture) "auto" else "manual",
                    "auto_detection_enabled" to detectionManager.isAutoDetectionEnabled,
                    "auto_detection_failure_reason" to detectionManager.autoDetectionFailureReason,
                    "closeness_score" to closeness,
                    "image_width" to image.width,
                    "image_height" to image.height,
                    "document_type" to selectedDocumentType.apiString,
                    "country" to selectedCountry.code,
                ),
                fileHash = EventService.sha256Hash(jpeg),
                videoSegments = segments,
                frontCameraImage = frontCameraImage.value,
            )
            if (reviewBeforeUpload) {
                onCaptureForReview(document)
            } else {
                uploadCapturedDocument(
                    uploadManager, image, selectedDocumentType, selectedCountry.code, side, segments, frontCameraImage,
                )
            }
        }
    }
}

/** [photo] cut to [crop] (clamped to the photo); the photo itself when the crop is all of it. */
private fun cropTo(photo: Bitmap, crop: Rect): Bitmap {
    val bounds = Rect(crop)
    if (!bounds.intersect(0, 0, photo.width, photo.height)) return photo
    if (bounds.width() == photo.width && bounds.height() == photo.height) return photo
    return Bitmap.createBitmap(photo, bounds.left, bounds.top, bounds.width(), bounds.height())
}
