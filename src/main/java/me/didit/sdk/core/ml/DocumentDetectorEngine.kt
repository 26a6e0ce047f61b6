package me.didit.sdk.core.ml

import android.content.Context
import android.graphics.Bitmap
import java.io.File

/**
 * A document detector that [DocumentDetectionManager] drives. Frames go in through [detectAsync];
 * each finished frame comes back through [onDetectionResult] (null when no document was found)
 * with the width and height of the frame it belongs to.
 */
internal interface DocumentDetectorEngine {
    var onDetectionResult: ((DocumentDetectionResult?, Float, Float) -> Unit)?
    var onInferenceLatencyMs: ((Float) -> Unit)?

    /** Loads the model; throws when the engine cannot run with it. */
    fun initialize(modelFile: File, context: Context)

    fun detectAsync(bitmap: Bitmap, timestampMs: Long, videoWidth: Float, videoHeight: Float, rotationDegrees: Int)

    fun isUsingGPU(): Boolean

    /** The rotation of the last submitted frame, which the manager uses to map boxes into the view. */
    fun getCurrentRotation(): Int

    fun cleanup()
}
