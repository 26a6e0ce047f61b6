/*
 * Runs a MediaPipe object detector in live-stream mode on camera bitmaps and reports at most one
 * document box per frame. detectAsync admits a frame only after initialize has succeeded and while
 * no earlier frame is pending. It records that frame's size, rotation and start time, then submits
 * it. The result listener snapshots that state, reopens the gate, reports latency, turns a
 * whole-frame box into null and passes the result with the frame size to onDetectionResult.
 * cleanup closes the detector, so initialize must run again before frames are accepted.
 */
package me.didit.sdk.autodetection.ml

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import android.util.Log
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.objectdetector.ObjectDetector
import com.google.mediapipe.tasks.vision.objectdetector.ObjectDetectorResult
import me.didit.sdk.core.ml.DocumentDetectionResult
import me.didit.sdk.core.ml.DocumentDetectorEngine
import me.didit.sdk.core.utils.SdkLogger
import android.graphics.RectF
import java.io.File
import kotlin.math.max

/**
 * MediaPipe 文档检测引擎。
 *
 * 中文：负责初始化 `ObjectDetector`，在推理进行中丢弃新帧，并分发检测结果。
 * ENG: Initializes the MediaPipe `ObjectDetector`, drops frames while a detection is in flight, and dispatches results.
 */
internal class MediaPipeDocumentDetector : DocumentDetectorEngine {

    /**
     * Null until initialize succeeds and again after cleanup; detectAsync returns early while it
     * is null.
     */
    private var objectDetector: ObjectDetector? = null
    /**
     * Invoked on MediaPipe's result path with the filtered box or null, plus the width and height
     * of the frame that produced it.
     */
    override var onDetectionResult: ((DocumentDetectionResult?, Float, Float) -> Unit)? = null

    /**
     * Elapsed time from submission to result, in milliseconds; for example, 12_500_000 ns becomes
     * 12.5.
     */
    override var onInferenceLatencyMs: ((Float) -> Unit)? = null

    /**
     * Submission time from System.nanoTime; 0 means no pending measurement, so handleResult skips
     * the latency callback.
     */
    @Volatile
    private var acceptedNanos: Long = 0L

    /**
     * Written by the caller's thread and by MediaPipe's listeners; while true, new frames are
     * dropped rather than queued.
     */
    @Volatile
    private var isProcessing = false

    private var isReady = false
    private var isUsingGPU = false
    private var currentRotation = 0

    /**
     * Size of the frame in flight, read back by handleResult to label its result.
     */
    private var lastVideoWidth = 0f
    private var lastVideoHeight = 0f

    // Timestamps handed to MediaPipe must strictly increase, so each
    // submission uses at least the previous timestamp plus one.
    private var lastTimestamp: Long = 0L

    /**
     * MediaPipe itself discards detections scoring below 0.3, and maxResults keeps at most one.
     */
    private val scoreThreshold = 0.3f
    private val maxResults = 1
    private var appContext: Context? = null

    /**
     * Stores the application context before setupDetector, which reads it with !!. Only the CPU
     * delegate is built; on failure isReady stays false and the exception propagates.
     */
    override fun initialize(modelFile: File, context: Context) {
        appContext = context.applicationContext

        try {
            if (SdkLogger.isEnabled()) Log.d("DiditSDK", "[MediaPipeDocumentDetector] Initializing with CPU delegate...")

            val startTime = SystemClock.elapsedRealtime()
            setupDetector(modelFile, useGPU = false)
            val duration = SystemClock.elapsedRealtime() - startTime

            isReady = true
            isUsingGPU = false
            if (SdkLogger.isEnabled()) Log.i("DiditSDK", "[MediaPipeDocumentDetector] CPU initialization succeeded (${duration}ms)")

        } catch (e: Exception) {
            if (SdkLogger.isEnabled()) Log.e("DiditSDK", "[MediaPipeDocumentDetector] CPU init failed: ${e.message}")
            isReady = false
            throw e
        }
    }

    /**
     * In LIVE_STREAM mode results arrive only through these listeners. Both the result listener
     * and the error listener clear isProcessing, so a failed frame does not block later ones.
     */
    private fun setupDetector(modelFile: File, useGPU: Boolean) {
        val baseOptions = BaseOptions.builder()
            .setModelAssetPath(modelFile.absolutePath)
            .apply { setDelegate(if (useGPU) Delegate.GPU else Delegate.CPU) }
            .build()

        val options = ObjectDetector.ObjectDetectorOptions.builder()
            .setBaseOptions(baseOptions)
            .setScoreThreshold(scoreThreshold)
            .setMaxResults(maxResults)
            .setRunningMode(RunningMode.LIVE_STREAM)
            .setResultListener { result, _ -> handleResult(result) }
            .setErrorListener { e ->
                isProcessing = false
                if (SdkLogger.isEnabled()) Log.e("DiditSDK", "[MediaPipeDocumentDetector] Detection error: ${e.message}")
            }
            .build()

        objectDetector = ObjectDetector.createFromOptions(appContext!!, options)
    }

    override fun detectAsync(
        bitmap: Bitmap,
        timestampMs: Long,
        videoWidth: Float,
        videoHeight: Float,
        rotationDegrees: Int
    ) {
        // Guard: detector not initialized yet
        val detector = objectDetector ?: return

        // Guard: detector not ready or already processing
        if (!isReady) return
        // A frame that arrives while another is pending is dropped, not buffered.
        if (isProcessing) return

        isProcessing = true
        // Kept only for getCurrentRotation; it is not passed to MediaPipe.
        currentRotation = rotationDegrees
        lastVideoWidth = videoWidth
        lastVideoHeight = videoHeight

        // Forward-progress guard — see lastTimestamp comment.
        lastTimestamp = max(timestampMs, lastTimestamp + 1L)
        // Example: two frames stamped 1000 are sent as 1000 and 1001; a later frame stamped 900 is
        // sent as 1002.
        val mpTimestamp = lastTimestamp

        try {
            val mpImage: MPImage = BitmapImageBuilder(bitmap).build()
            // Stamped just before submission, so the measured latency excludes wrapping the
            // bitmap.
            acceptedNanos = System.nanoTime()
            detector.detectAsync(mpImage, mpTimestamp)
        } catch (e: Exception) {
            // Reopens the gate so that one failed submission does not block every later frame.
            isProcessing = false
            acceptedNanos = 0L
            if (SdkLogger.isEnabled()) Log.e("DiditSDK", "[MediaPipeDocumentDetector] detectAsync error: ${e.message}")
        }
    }

    private fun handleResult(result: ObjectDetectorResult) {
        // This frame's start and size are taken before the gate reopens, since the next frame
        // overwrites them.
        val accepted = acceptedNanos
        // Clearing the stamp means a result without a fresh submission reports no stale latency.
        acceptedNanos = 0L
        val videoWidth = lastVideoWidth
        val videoHeight = lastVideoHeight
        isProcessing = false
        if (accepted != 0L) {
            onInferenceLatencyMs?.invoke((System.nanoTime() - accepted) / 1_000_000f)
        }

        val detections = result.detections()

        // A null result is still reported, so callers learn that no document was found in this
        // frame.
        if (detections.isEmpty()) {
            onDetectionResult?.invoke(null, videoWidth, videoHeight)
            return
        }

        // Take first detection (only one since maxResults = 1)
        val det = detections[0]
        val bbox: RectF = det.boundingBox()

        // The score falls back to 0 when the detection carries no category.
        val detResult = DocumentDetectionResult(
            originX = bbox.left,
            originY = bbox.top,
            width = bbox.width(),
            height = bbox.height(),
            score = det.categories().firstOrNull()?.score() ?: 0f
        )

        // Filter out full-frame detections
        val filtered = filterDetection(detResult, videoWidth, videoHeight)

        // The dimensions are those of the frame this result belongs to.
        onDetectionResult?.invoke(filtered, videoWidth, videoHeight)
    }

    private fun filterDetection(
        detection: DocumentDetectionResult,
        videoWidth: Float,
        videoHeight: Float
    ): DocumentDetectionResult? {
        // A box that coversEntireFrame accepts for this frame size is reported as no detection.
        if (detection.coversEntireFrame(videoWidth, videoHeight)) return null
        return detection
    }

    /**
     * Always false, because initialize only builds a CPU detector.
     */
    override fun isUsingGPU(): Boolean = isUsingGPU

    override fun getCurrentRotation(): Int = currentRotation

    /**
     * Clearing isReady and nulling the detector make detectAsync return early. Resetting
     * lastTimestamp lets a re-initialized detector start from the camera's own timestamps.
     */
    override fun cleanup() {
        try {
            objectDetector?.close()
            objectDetector = null
            isReady = false
            isProcessing = false
            lastTimestamp = 0L
            if (SdkLogger.isEnabled()) Log.i("DiditSDK", "[MediaPipeDocumentDetector] Cleaned up")
        } catch (e: Exception) {
            if (SdkLogger.isEnabled()) Log.e("DiditSDK", "[MediaPipeDocumentDetector] Cleanup error: ${e.message}")
        }
    }
}
