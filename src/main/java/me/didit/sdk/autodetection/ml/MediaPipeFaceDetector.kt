/*
 * Runs MediaPipe face detection in live-stream mode behind FaceDetectorEngine, one camera frame at
 * a time. initialize checks the model file and builds a CPU detector whose result and error
 * listeners both feed onDetectionResult. detectAsync submits frames with their rotation and a
 * strictly increasing timestamp, and records when each one was submitted. Results arrive later in
 * handleResult, which measures latency, keeps the first face and reports it with the oriented
 * frame size. initialize must run before detectAsync, and cleanup resets state so the detector can
 * be initialized again.
 */
package me.didit.sdk.autodetection.ml

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.util.Log
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.ImageProcessingOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facedetector.FaceDetector
import com.google.mediapipe.tasks.vision.facedetector.FaceDetectorResult
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.face.detection.FaceDetectionResult
import me.didit.sdk.features.face.detection.FaceDetectorEngine
import me.didit.sdk.features.face.detection.FaceKeypoint
import java.io.File

class MediaPipeFaceDetector : FaceDetectorEngine {

    private var faceDetector: FaceDetector? = null
    /**
     * Becomes true only after setupDetector succeeds; detectAsync drops frames unless this is true
     * and faceDetector is non-null.
     */
    private var isReady: Boolean = false
    /**
     * Gets null when no face is found or the detector reports an error, along with the frame width
     * and height already swapped for 90 or 270 degree rotation.
     */
    override var onDetectionResult: ((FaceDetectionResult?, Float, Float) -> Unit)? = null
    override var onInferenceLatencyMs: ((Float) -> Unit)? = null

    private var appContext: Context? = null
    /**
     * Also given to MediaPipe as the minimum detection confidence, so detections scoring below
     * 0.35 never reach handleResult.
     */
    private val scoreThreshold = 0.35f
    // Submission time (nanos) per frame timestamp, capped to the 64 most recent entries
    private val acceptedNanosByTimestamp = object : LinkedHashMap<Long, Long>() {
        // Runs after each insertion in insertion order, so adding a 65th entry evicts the oldest
        // one and frames whose results never arrive cannot grow the map.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, Long>?): Boolean {
            return size > 64
        }
    }
    private var lastTimestamp: Long = 0L
    /**
     * Overwritten on every submission and read by the result callbacks, so a result is reported
     * with the size of the latest submitted frame.
     */
    private var currentVideoWidth: Float = 0f
    private var currentVideoHeight: Float = 0f

    override fun initialize(modelFile: File, context: Context) {
        // Must come before setupDetector, which dereferences appContext with !!.
        this.appContext = context.applicationContext

        if (!modelFile.exists()) {
            if (SdkLogger.isEnabled()) {
                Log.e("DiditSDK", "[MediaPipeFaceDetector] Model file not found: ${modelFile.absolutePath}")
            }
            throw IllegalStateException("Face detection model not found")
        }

        try {
            // Any exception from setup leaves isReady false and is rethrown to the caller.
            setupDetector(modelFile)
            isReady = true
            if (SdkLogger.isEnabled()) {
                Log.i("DiditSDK", "[MediaPipeFaceDetector] Initialized successfully")
            }
        } catch (e: Exception) {
            isReady = false
            if (SdkLogger.isEnabled()) {
                Log.e("DiditSDK", "[MediaPipeFaceDetector] Initialization failed: ${e.message}")
            }
            throw e
        }
    }

    override fun detectAsync(
        bitmap: Bitmap,
        timestampMs: Long,
        videoWidth: Float,
        videoHeight: Float,
        rotationDegrees: Int
    ) {
        val detector = faceDetector ?: return
        if (!isReady) return

        // Example: a 640x480 frame at rotation 90 is reported as 480 wide and 640 high, matching
        // the upright image.
        val swapped = rotationDegrees == 90 || rotationDegrees == 270
        currentVideoWidth = if (swapped) videoHeight else videoWidth
        currentVideoHeight = if (swapped) videoWidth else videoHeight

        // MediaPipe live stream mode requires strictly increasing timestamps
        val effectiveTimestamp = maxOf(timestampMs, lastTimestamp + 1)
        // Example: incoming timestamps 100, 100, 99 become 100, 101, 102.
        lastTimestamp = effectiveTimestamp

        try {
            val mpImage = BitmapImageBuilder(bitmap).build()

            // Guarded because handleResult removes entries from the result listener. The entry is
            // written before submission so that an early result still finds it.
            synchronized(acceptedNanosByTimestamp) {
                acceptedNanosByTimestamp[effectiveTimestamp] = System.nanoTime()
            }

            // MediaPipe applies the rotation itself; a rotation of zero uses the overload without
            // options.
            if (rotationDegrees != 0) {
                val options = ImageProcessingOptions.builder()
                    .setRotationDegrees(rotationDegrees)
                    .build()
                detector.detectAsync(mpImage, options, effectiveTimestamp)
            } else {
                detector.detectAsync(mpImage, effectiveTimestamp)
            }
        } catch (e: Exception) {
            if (SdkLogger.isEnabled()) {
                Log.e("DiditSDK", "[MediaPipeFaceDetector] detectAsync error: ${e.message}")
            }
        }
    }

    private fun setupDetector(modelFile: File) {
        val baseOptions = BaseOptions.builder()
            .setModelAssetPath(modelFile.absolutePath)
            .setDelegate(Delegate.CPU)
            .build()

        val options = FaceDetector.FaceDetectorOptions.builder()
            .setBaseOptions(baseOptions)
            .setMinDetectionConfidence(scoreThreshold)
            .setRunningMode(RunningMode.LIVE_STREAM)
            .setResultListener { result, _ -> handleResult(result) }
            .setErrorListener { e ->
                if (SdkLogger.isEnabled()) {
                    Log.e("DiditSDK", "[MediaPipeFaceDetector] Detection error: ${e.message}")
                }
                onDetectionResult?.invoke(null, currentVideoWidth, currentVideoHeight)
            }
            .build()

        faceDetector = FaceDetector.createFromOptions(appContext!!, options)
    }

    private fun handleResult(result: FaceDetectorResult) {
        // Calculate inference latency
        val acceptedAt = synchronized(acceptedNanosByTimestamp) {
            // The result's timestamp equals the effectiveTimestamp that was submitted, and
            // removing it means each entry is used only once. acceptedAt is null if the entry was
            // already evicted, and then no latency is reported.
            acceptedNanosByTimestamp.remove(result.timestampMs())
        }

        if (acceptedAt != null) {
            // Example: a difference of 12_500_000 ns gives 12.5 ms.
            val latencyMs = (System.nanoTime() - acceptedAt) / 1_000_000f
            onInferenceLatencyMs?.invoke(latencyMs)
        }

        val detections = result.detections()
        if (detections.isEmpty()) {
            onDetectionResult?.invoke(null, currentVideoWidth, currentVideoHeight)
            return
        }

        // Only the first detection is reported; any other faces are ignored.
        val detection = detections[0]
        val boundingBox = detection.boundingBox()

        // Extract keypoints
        val keypoints = mutableListOf<FaceKeypoint>()
        val keypointGroup = detection.keypoints()
        if (keypointGroup.isPresent) {
            val kps = keypointGroup.get()
            // Labels are assigned by keypoint index, and any keypoint beyond the sixth is labelled
            // "unknown".
            val labels = listOf("right_eye", "left_eye", "nose_tip", "mouth_center", "right_ear_tragion", "left_ear_tragion")
            for ((i, kp) in kps.withIndex()) {
                keypoints.add(FaceKeypoint(kp.x(), kp.y(), labels.getOrNull(i) ?: "unknown"))
            }
        }

        // Confidence from the first category, 0 when there is none
        val confidence = if (detection.categories().isNotEmpty()) {
            detection.categories()[0].score()
        } else {
            0f
        }

        // The MediaPipe box is copied into a new RectF with unchanged coordinates.
        val faceResult = FaceDetectionResult(
            boundingBox = RectF(
                boundingBox.left,
                boundingBox.top,
                boundingBox.right,
                boundingBox.bottom
            ),
            confidence = confidence,
            keypoints = keypoints
        )

        onDetectionResult?.invoke(faceResult, currentVideoWidth, currentVideoHeight)
    }

    override fun cleanup() {
        try {
            faceDetector?.close()
            faceDetector = null
            isReady = false
            onDetectionResult = null
            // Resetting to zero lets a freshly initialized detector accept any starting timestamp.
            // Exceptions during cleanup are logged rather than rethrown.
            lastTimestamp = 0L
            if (SdkLogger.isEnabled()) {
                Log.i("DiditSDK", "[MediaPipeFaceDetector] Cleaned up")
            }
        } catch (e: Exception) {
            if (SdkLogger.isEnabled()) {
                Log.e("DiditSDK", "[MediaPipeFaceDetector] Cleanup error: ${e.message}")
            }
        }
    }
}
