/*
 * Bundles every input that triggerCapture takes into one object that can be invoked with no
 * arguments, so the capture can be passed wherever a () -> Unit is expected. Each invoke forwards
 * the same stored references in the same order. The mutable state holders are shared with whoever
 * built the action, not copied. Any value written through them during a capture is seen by that
 * owner.
 */
package me.didit.sdk.features.document.ui

import android.graphics.Bitmap

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import me.didit.sdk.core.ml.DocumentDetectionManager
import me.didit.sdk.core.ml.VideoSegmentRecorder
import me.didit.sdk.features.document.CapturedDocument
import me.didit.sdk.features.document.camera.CameraManager
import me.didit.sdk.features.document.upload.DocumentUploadManager
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.SessionEventStep

internal class TriggerCaptureAction(
    private val cameraManager: CameraManager,
    private val detectionManager: DocumentDetectionManager,
    private val videoRecorder: VideoSegmentRecorder,
    private val eventStep: SessionEventStep,
    private val side: DocumentCaptureSide,
    private val isCapturing: MutableState<Boolean>,
    private val capturedImage: MutableState<Bitmap?>,
    private val consecutiveEmptySegmentCaptures: MutableIntState,
    private val cameraRestartKey: MutableIntState,
    private val onCaptureForReview: (CapturedDocument) -> Unit,
    private val selectedDocumentType: DocumentType,
    private val selectedCountry: Country,
    private val scope: CoroutineScope,
    private val frontCameraImage: MutableState<Bitmap?>,
    private val uploadManager: DocumentUploadManager
) : () -> Unit {
    override fun invoke() {
        triggerCapture(
            cameraManager,
            detectionManager,
            videoRecorder,
            eventStep,
            side,
            isCapturing,
            capturedImage,
            consecutiveEmptySegmentCaptures,
            cameraRestartKey,
            onCaptureForReview,
            selectedDocumentType,
            selectedCountry,
            scope,
            frontCameraImage,
            uploadManager,
            true
        )
    }
}
