package me.didit.sdk.features.face.detection

import android.content.Context
import android.graphics.Bitmap
import java.io.File

/**
 * A face detector that [FaceDetectionManager] drives. Frames go in through [detectAsync]; each
 * finished frame comes back through [onDetectionResult] (null when no face was found) with the
 * width and height of the upright frame it belongs to.
 */
interface FaceDetectorEngine {
    var onDetectionResult: ((FaceDetectionResult?, Float, Float) -> Unit)?
    var onInferenceLatencyMs: ((Float) -> Unit)?

    /** Loads the model; throws when the engine cannot run with it. */
    fun initialize(modelFile: File, context: Context)

    fun detectAsync(bitmap: Bitmap, timestampMs: Long, videoWidth: Float, videoHeight: Float, rotationDegrees: Int)

    fun cleanup()
}
