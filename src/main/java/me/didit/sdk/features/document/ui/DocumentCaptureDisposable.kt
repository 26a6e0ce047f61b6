/*
 * Releases the video recorder, the document detector and the camera when the composable effect
 * that returned this result leaves composition.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.DisposableEffectResult

import me.didit.sdk.core.ml.DocumentDetectionManager
import me.didit.sdk.core.ml.VideoSegmentRecorder
import me.didit.sdk.features.document.camera.CameraManager

internal class DocumentCaptureDisposable(
    private val videoRecorder: VideoSegmentRecorder,
    private val detectionManager: DocumentDetectionManager,
    private val cameraManager: CameraManager
) : DisposableEffectResult {
    override fun dispose() {
        // The cleanups run in this order, and a throw from an earlier one skips the ones after it.
        videoRecorder.cleanup()
        detectionManager.cleanup()
        cameraManager.cleanup()
    }
}
