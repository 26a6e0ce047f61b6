/*
 * Sends each camera frame first to document detection and then to the video segment recorder.
 */
package me.didit.sdk.features.document.ui

import android.graphics.Bitmap

import me.didit.sdk.core.ml.DocumentDetectionManager
import me.didit.sdk.core.ml.VideoSegmentRecorder

internal class FrameProcessor(
    private val detectionManager: DocumentDetectionManager,
    private val videoRecorder: VideoSegmentRecorder
) : (Bitmap, Long, Float, Float, Int) -> Unit {
    override fun invoke(
        bitmap: Bitmap,
        timestamp: Long,
        videoWidth: Float,
        videoHeight: Float,
        rotation: Int
    ) {
        // Only detection gets the timestamp, frame size and rotation; the recorder receives just
        // the bitmap.
        detectionManager.processFrame(bitmap, timestamp, videoWidth, videoHeight, rotation)
        videoRecorder.processFrame(bitmap)
    }
}
