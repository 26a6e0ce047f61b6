/*
 * Turns a stream of camera frames into on-screen face instructions and an automatic capture
 * trigger. `initialize` picks a detector engine and a model file, and wires the engine's result
 * callback to `handleDetectionResult`; until then, `processFrame` drops every frame. Each result
 * is graded by `getDetectionFeedback`, then passed through `updateCounters` and
 * `holdProgressOrReset`, which share the hold counters, `alignmentStartTime`, the grace-frame
 * fields and `previousDetection`. Capture fires once more than 25 steady frames have been seen and
 * the hold has lasted at least one second, with grace pauses not counted toward that second.
 * `cleanup` detaches and releases the engine and reports a latency summary.
 */
package me.didit.sdk.features.face.detection

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.didit.sdk.core.ml.DetectorRuntimeUnavailableException
import me.didit.sdk.core.ml.InferenceLatencySampler
import me.didit.sdk.core.ml.ModelDownloader
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.face.models.FaceInstruction
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep

/**
 * Face detection manager.
 * Two-layer auto-capture (grace frames + elapsed floor).
 */
class FaceDetectionManager {

    companion object {
        /**
         * Capture needs `consecutiveAlignments` to be strictly greater than this value, so the
         * 26th consecutive steady frame is the earliest that can trigger it.
         */
        private const val REQUIRED_FRAME_COUNT = 25            // Strict target for optimal tolerance
        private const val MIN_ALIGNMENT_DURATION_MS = 1000L    // Minimum hold duration
        /**
         * Compared against `stabilityDiff`, the largest box change between frames as a fraction of
         * the frame size. The tight value applies while `consecutiveAlignments` is 0, which is the
         * frame that would start a hold.
         */
        private const val STABILITY_THRESHOLD_TIGHT = 0.02f    // Tight drift allowance for first frame
        private const val STABILITY_THRESHOLD_LOOSE = 0.035f   // Loose drift allowance during active capture
        
        // Holding-state relaxation — capture-process noise shouldn't interrupt a
        // steady hold: a quick head-turn must not drop to MOVE_CLOSER and a hair
        // shake must not drop to HOLD_ON "Stay steady".
        private const val HOLDING_AREA_RELAX = 0.80f           // ~7.2% min face area (vs 9%) while holding
        /**
         * Subtracted from 0.85 in `getDetectionFeedback`, so a face already holding passes the
         * score gate with a detection score above 0.80.
         */
        private const val HOLDING_SCORE_RELAX = 0.05f          // ~0.80 det score (vs 0.85) while holding
        private const val HOLDING_RANGE_RELAX = 0.04f          // ±4% in-frame tolerance while holding
        
        // Grace frames to tolerate missed detections
        private const val GRACE_FRAME_LIMIT = 6
    }

    val manualButtonDelay = 5000L // 5 seconds

    /**
     * Changed by `initialize`, `handleDetectionResult`, `triggerAutoCapture`,
     * `handleManualCapture` and `reset`. Only `handleDetectionResult` and `triggerAutoCapture`
     * also notify `onInstructionChange`.
     */
    private val _currentInstruction =
        MutableStateFlow<FaceInstruction>(FaceInstruction.PLACE_HEAD)
    val currentInstruction = _currentInstruction.asStateFlow()

    private val _alignmentScore = MutableStateFlow(0f)
    val alignmentScore = _alignmentScore.asStateFlow()

    /**
     * Set to true only at the end of a successful `initialize`. `processFrame` checks it before
     * forwarding any frame to the engine.
     */
    private val _isAutoDetectionEnabled = MutableStateFlow(false)
    val isAutoDetectionEnabled: StateFlow<Boolean> = _isAutoDetectionEnabled.asStateFlow()

    /**
     * Receives per-inference timings from the active engine through `onInferenceLatencyMs`. It is
     * emptied in `cleanup`, which reports a p50/p95 summary.
     */
    private val latencySampler = InferenceLatencySampler()

    /** Resolved inside `initialize()`; null until then or after a failed init. */
    private var detector: FaceDetectorEngine? = null

    /**
     * While `consecutiveAlignments` is above zero a hold is in progress. That switches on the
     * relaxed gates, the loose stability threshold and the grace-frame tolerance in
     * `holdProgressOrReset`.
     */
    private var consecutiveAlignments = 0
    private var consecutiveMisalignments = 0
    private var consecutiveMoveCloser = 0
    private var consecutiveFaceNotFrontal = 0
    /**
     * Wall-clock time at which the current hold began. `updateCounters` moves it forward by the
     * length of each grace pause, so paused time does not count toward the one-second floor.
     */
    private var alignmentStartTime: Long? = null

    /**
     * Last detection used by `stabilityDiff`. It is cleared whenever a frame grades outside
     * `HOLD_ON`, `MOVE_CLOSER` and `FACE_CAMERA`, so the next `HOLD_ON` frame has nothing to
     * compare with and cannot count as steady.
     */
    private var previousDetection: FaceDetectionResult? = null

    /**
     * Number of mismatching frames still tolerated during a hold. `gracePauseStart` marks when the
     * current run of tolerated frames began, or is null when no such run is active.
     */
    private var graceFramesLeft = 0
    private var gracePauseStart: Long? = null
    var onAutoCapture: (() -> Unit)? = null

    var onInstructionChange: ((FaceInstruction) -> Unit)? = null

    /** Reason auto-detection didn't arm during `initialize()`. Null in every other case. */
    var autoDetectionFailureReason: String? = null
        /**
         * Written only by `initialize`: cleared at its start and set on a failed model download or
         * in the catch block.
         */
        private set

    /**
     * Downloads the face-detector model and initializes the first detector engine that works,
     * falling back to the next candidate engine and, once, to a re-downloaded model.
     * If none initializes, auto-detection stays disabled and capture is manual.
     */
    suspend fun initialize(context: Context) {
        // State is reset first so a repeated call starts from a fresh instruction, failure reason
        // and latency sample set.
        _currentInstruction.value = FaceInstruction.PLACE_HEAD
        autoDetectionFailureReason = null
        latencySampler.reset()

        // An engine from an earlier initialize() is released before another one takes its place.
        cleanup()

        // No detector engine available: take the manual capture path, quietly.
        val preferredDetector = FaceDetectorEngineLoader.create()
        // When no engine is available, the manager goes straight to manual capture and leaves
        // `autoDetectionFailureReason` null.
        if (preferredDetector == null) {
            _isAutoDetectionEnabled.value = false
            _currentInstruction.value = FaceInstruction.PLACE_HEAD_PHOTO
            return
        }

        // Try the preferred engine, then the next candidate. Fall back to plain manual
        // capture (re-downloading once first) when no candidate can initialize.
        var activeDetector = preferredDetector
        try {
            // A null result means the model could not be obtained. In that case no engine is tried
            // and capture stays manual.
            val modelFile = withContext(Dispatchers.IO) {
                ModelDownloader.ensureFaceModelAvailable(context)
            }

            if (modelFile == null) {
                if (SdkLogger.isEnabled()) {
                    android.util.Log.e("DiditSDK", "[FaceDetectionManager] Failed to download face model")
                }
                autoDetectionFailureReason = "Face detection model download failed"
                _isAutoDetectionEnabled.value = false
                _currentInstruction.value = FaceInstruction.PLACE_HEAD_PHOTO
                return
            }

            // `tryInitialize` returns the error instead of throwing it, which lets the code below
            // try a fallback engine before giving up.
            var initializeError = tryInitialize(activeDetector, modelFile, context)

            if (initializeError != null) {
                // The failure event is logged whether or not a next candidate exists.
                // "manual_capture" is recorded when `createAfter` returns null.
                val fallbackDetector = FaceDetectorEngineLoader.createAfter(activeDetector)
                EventService.cameraErrorLog(
                    event = "DETECTOR_ENGINE_CANDIDATE_INIT_FAILED",
                    step = SessionEventStep.FACE_PASSIVE_LIVENESS,
                    component = SessionEventComponent.FACE_CAMERA,
                    error = initializeError.message,
                    additionalData = mapOf(
                        "candidate_class" to activeDetector.javaClass.name,
                        "fallback_class" to (fallbackDetector?.javaClass?.name ?: "manual_capture")
                    )
                )
                if (fallbackDetector != null) {
                    if (SdkLogger.isEnabled()) {
                        android.util.Log.w(
                            "DiditSDK",
                            "[FaceDetectionManager] ${activeDetector.javaClass.simpleName} init failed " +
                                "(${initializeError.message}); trying ${fallbackDetector.javaClass.simpleName}"
                        )
                    }
                    // The failed engine is released before the variable is pointed at the
                    // fallback. Otherwise the catch block would only release the fallback.
                    activeDetector.cleanup()
                    activeDetector = fallbackDetector
                    initializeError = tryInitialize(activeDetector, modelFile, context)
                }
            }

            if (initializeError != null) {
                // A runtime-unavailable error goes straight to the catch block and skips the model
                // re-download.
                if (initializeError is DetectorRuntimeUnavailableException) {
                    throw initializeError
                }
                if (SdkLogger.isEnabled()) {
                    android.util.Log.w(
                        "DiditSDK",
                        "[FaceDetectionManager] Detector init failed on every engine " +
                            "(${initializeError.message}); re-downloading the model once"
                    )
                }
                // Reached only when every tried engine failed on the existing file. The model is
                // forced to download again, and a null result rethrows the last engine error.
                val refreshedModelFile = withContext(Dispatchers.IO) {
                    ModelDownloader.ensureFaceModelAvailable(context, forceRedownload = true)
                }
                if (refreshedModelFile == null) {
                    throw initializeError
                }
                // This last attempt uses whichever engine was tried last. If it throws, the
                // exception lands in the catch block, which releases that engine and falls back to
                // manual capture.
                withContext(Dispatchers.IO) {
                    activeDetector.initialize(refreshedModelFile, context)
                }
            }

            // Callbacks are attached only after an engine has initialized, so an engine that
            // failed never delivers results or timings.
            activeDetector.onDetectionResult = { result, videoWidth, videoHeight ->
                handleDetectionResult(result, videoWidth, videoHeight)
            }
            activeDetector.onInferenceLatencyMs = latencySampler::record
            detector = activeDetector
            _isAutoDetectionEnabled.value = true

            if (SdkLogger.isEnabled()) {
                android.util.Log.i(
                    "DiditSDK",
                    "[FaceDetectionManager] Initialized successfully, auto-detection enabled"
                )
            }

            // Successful engine selection is reported through the same event channel that records
            // failures.
            EventService.cameraErrorLog(
                event = "DETECTOR_ENGINE_SELECTED",
                step = SessionEventStep.FACE_PASSIVE_LIVENESS,
                component = SessionEventComponent.FACE_CAMERA,
                additionalData = mapOf(
                    "detector" to "face",
                    "engine_class" to activeDetector.javaClass.name
                )
            )

        } catch (e: kotlinx.coroutines.CancellationException) {
            // Cancellation is rethrown so that a cancelled caller is not treated as an
            // initialization failure and switched to manual capture.
            throw e
        } catch (e: Exception) {
            if (SdkLogger.isEnabled()) {
                android.util.Log.e("DiditSDK", "[FaceDetectionManager] Initialization failed: ${e.message}")
            }
            // The engine that failed is released, as none takes it on.
            activeDetector.cleanup()
            // The failure reason falls back to the exception class name when the exception has no
            // message.
            autoDetectionFailureReason = e.message ?: e.javaClass.simpleName
            _isAutoDetectionEnabled.value = false
            _currentInstruction.value = FaceInstruction.PLACE_HEAD_PHOTO
        }
    }

    /**
     * Runs the engine's initialize on the IO dispatcher and returns null on success or the caught
     * exception on failure. Cancellation is still thrown.
     */
    private suspend fun tryInitialize(
        engine: FaceDetectorEngine,
        modelFile: File,
        context: Context
    ): Exception? {
        try {
            withContext(Dispatchers.IO) {
                engine.initialize(modelFile, context)
            }
            return null
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            return e
        }
    }

    /**
     * Process a single video frame for face detection.
     */
    fun processFrame(
        bitmap: Bitmap,
        timestampMs: Long,
        videoWidth: Float,
        videoHeight: Float,
        rotationDegrees: Int = 0
    ) {
        // Frames are dropped while auto-detection is off. Results come back later through the
        // engine's `onDetectionResult` callback, not from this call.
        if (!_isAutoDetectionEnabled.value) return
        detector?.detectAsync(bitmap, timestampMs, videoWidth, videoHeight, rotationDegrees)
    }

    @Suppress("CyclomaticComplexMethod", "ReturnCount")
    internal fun handleDetectionResult(
        detectionResult: FaceDetectionResult?,
        videoWidth: Float,
        videoHeight: Float
    ) {
        // `relaxHolding` reflects the counters from before this frame, so the first frame of a
        // hold is graded against the strict gates.
        val (instruction, score) = getDetectionFeedback(
            detectionResult,
            videoWidth,
            videoHeight,
            relaxHolding = consecutiveAlignments > 0
        )
        val (finalInstruction, finalScore) = updateCounters(
            instruction, score, detectionResult, videoWidth, videoHeight
        )

        _alignmentScore.value = finalScore

        // The flow is assigned and the callback fired only when the instruction actually changes,
        // so repeated frames with the same instruction do not notify.
        if (_currentInstruction.value != finalInstruction) {
            _currentInstruction.value = finalInstruction
            this.onInstructionChange?.invoke(finalInstruction)
        }
    }

    /**
     * Checks run in this order: missing or invalid result, then position inside `FaceRange`, then
     * size and score, then orientation. The first gate that fails decides the instruction and the
     * score returned.
     */
    private fun getDetectionFeedback(
        detectionResult: FaceDetectionResult?,
        videoWidth: Float,
        videoHeight: Float,
        relaxHolding: Boolean
    ): Pair<FaceInstruction, Float> {
        if (detectionResult == null) return Pair(FaceInstruction.PLACE_HEAD, 0f)

        if (detectionResult.isInvalidForCapture(videoWidth, videoHeight)) {
            return Pair(FaceInstruction.PLACE_HEAD, 0f)
        }

        val center = detectionResult.normalizedCenter(videoWidth, videoHeight)
        val centerX = center.first
        val centerY = center.second

        val areaPercent = detectionResult.areaPercentage(videoWidth, videoHeight)
        val score = detectionResult.confidence

        // Once a capture is holding, give the position/size gate some slack so
        // ordinary motion (a quick head-turn, a brief hair shake) can't flip the
        // instruction to MOVE_CLOSER and interrupt the hold.
        val rangeRelax = if (relaxHolding) HOLDING_RANGE_RELAX else 0f
        // Example: without a hold the area must exceed 0.09. During a hold it must exceed 0.80 ×
        // 0.09 = 0.072.
        val areaThreshold = (if (relaxHolding) HOLDING_AREA_RELAX else 1f) * 0.09f
        val scoreThreshold = 0.85f - (if (relaxHolding) HOLDING_SCORE_RELAX else 0f)

        // All four comparisons are strict, so a center exactly on a widened `FaceRange` bound
        // counts as out of place.
        if (centerX > FaceRange.xMin - rangeRelax && centerX < FaceRange.xMax + rangeRelax &&
            centerY > FaceRange.yMin - rangeRelax && centerY < FaceRange.yMax + rangeRelax) {

            if (areaPercent > areaThreshold && score > scoreThreshold) {
                // Check face orientation (frontal vs side)
                if (!isFaceFrontal(detectionResult.keypoints)) {
                    // A face that is well placed and large enough but turned away gets
                    // `FACE_CAMERA` with a partial score of 0.5.
                    return Pair(FaceInstruction.FACE_CAMERA, 0.5f)
                }
                return Pair(FaceInstruction.HOLD_ON, 1.0f)
            } else {
                // `MOVE_CLOSER` is also returned when the face is large enough but the detection
                // score is at or below the threshold.
                return Pair(FaceInstruction.MOVE_CLOSER, 0.85f)
            }
        } else {
            return Pair(FaceInstruction.PLACE_HEAD, 0f)
        }
    }

    /**
     * Reads keypoints 0, 1 and 2 as left eye, right eye and nose.
     */
    private fun isFaceFrontal(keypoints: List<FaceKeypoint>): Boolean {
        // With fewer than three keypoints there is nothing to judge, so the face counts as
        // frontal.
        if (keypoints.size < 3) return true 
        val leftEye = keypoints[0]
        val rightEye = keypoints[1]
        val nose = keypoints[2]

        // Basic frontal heuristic: nose should be roughly horizontally centered between eyes
        val centerX = (leftEye.x + rightEye.x) / 2f
        val eyeDistance = abs(rightEye.x - leftEye.x)

        if (eyeDistance < 0.01f) return true // Too small to judge

        // Both offsets are divided by the eye distance to make them independent of face size.
        // Example: eyes at x 0.4 and 0.6 give center 0.5 and distance 0.2. A nose at 0.55 gives an
        // offset of exactly 0.25, which fails the `< 0.25` test.
        val normalizedNoseOffset = abs(nose.x - centerX) / eyeDistance
        val normalizedEyeAlignment = abs(leftEye.y - rightEye.y) / eyeDistance

        // Lenient thresholds
        return normalizedNoseOffset < 0.25f && normalizedEyeAlignment < 0.30f
    }

    /**
     * Applies the hold rules to the graded instruction. It may turn the instruction into
     * `RECOGNISED` on capture, or back into `HOLD_ON` during grace.
     */
    private fun updateCounters(
        instruction: FaceInstruction,
        score: Float,
        detectionResult: FaceDetectionResult?,
        videoWidth: Float,
        videoHeight: Float
    ): Pair<FaceInstruction, Float> {
        when (instruction) {
            FaceInstruction.HOLD_ON -> {
                // The difference is computed before `previousDetection` is overwritten, so each
                // frame is compared with the one just before it.
                val diff = stabilityDiff(detectionResult, videoWidth, videoHeight)
                previousDetection = detectionResult

                // Adaptive threshold: Tighter tracking boundaries initially to verify true still position, looser later to ignore minor capture noise/handshake
                val threshold = if (consecutiveAlignments > 0) STABILITY_THRESHOLD_LOOSE else STABILITY_THRESHOLD_TIGHT

                // A null difference (no previous box or a non-positive video size) takes the else
                // branch, the same as an unsteady frame.
                if (diff != null && diff < threshold) {
                    graceFramesLeft = GRACE_FRAME_LIMIT
                    consecutiveAlignments++
                    consecutiveMisalignments = 0
                    consecutiveMoveCloser = 0
                    consecutiveFaceNotFrontal = 0
                    if (alignmentStartTime == null) {
                        alignmentStartTime = System.currentTimeMillis()
                        gracePauseStart = null
                    } else if (gracePauseStart != null) {
                        val pauseDuration = System.currentTimeMillis() - gracePauseStart!!
                        if (alignmentStartTime != null) {
                            alignmentStartTime = alignmentStartTime!! + pauseDuration
                        }
                        gracePauseStart = null
                    }

                    // Both conditions must hold at once. A fast camera reaches 26 frames first and
                    // then waits for the one-second floor; a slow one waits for the frame count.
                    val frameCountReached = consecutiveAlignments > REQUIRED_FRAME_COUNT
                    val durationMet = (alignmentStartTime?.let { System.currentTimeMillis() - it } ?: 0L) >= MIN_ALIGNMENT_DURATION_MS

                    if (frameCountReached && durationMet) {
                        // `triggerAutoCapture` resets the counters itself, so the next hold starts
                        // from zero.
                        triggerAutoCapture()
                        // Reported as recognised, so the caller keeps that instruction.
                        return Pair(FaceInstruction.RECOGNISED, score)
                    }
                    return Pair(instruction, score)
                } else {
                    // An unsteady `HOLD_ON` frame uses up grace like any other mismatch. When
                    // grace is exhausted, or no hold exists yet, every counter is cleared.
                    return holdProgressOrReset(instruction, score) {
                        resetCounters()
                    }
                }
            }
            // Unlike the else branch, `MOVE_CLOSER` and `FACE_CAMERA` keep `previousDetection`, so
            // stability can be measured on the very next `HOLD_ON` frame.
            FaceInstruction.MOVE_CLOSER -> {
                previousDetection = detectionResult
                return holdProgressOrReset(instruction, score) {
                    consecutiveAlignments = 0
                    consecutiveMisalignments = 0
                    consecutiveMoveCloser++
                    consecutiveFaceNotFrontal = 0
                    alignmentStartTime = null
                }
            }
            FaceInstruction.FACE_CAMERA -> {
                previousDetection = detectionResult
                return holdProgressOrReset(instruction, score) {
                    consecutiveAlignments = 0
                    consecutiveMisalignments = 0
                    consecutiveMoveCloser = 0
                    consecutiveFaceNotFrontal++
                    alignmentStartTime = null
                }
            }
            else -> {
                // Covers `PLACE_HEAD` and any other instruction. This is the only branch that also
                // drops `previousDetection`.
                return holdProgressOrReset(instruction, score) {
                    consecutiveAlignments = 0
                    consecutiveMoveCloser = 0
                    consecutiveMisalignments++
                    consecutiveFaceNotFrontal = 0
                    alignmentStartTime = null
                    previousDetection = null
                }
            }
        }
    }

    /**
     * During an active hold with grace remaining, it spends one grace frame and reports `HOLD_ON`
     * at score 1.0 without changing the counters. Otherwise it refills the grace budget, clears
     * the pause marker and runs the caller's reset.
     */
    private fun holdProgressOrReset(
        instruction: FaceInstruction,
        score: Float,
        resetLogic: () -> Unit
    ): Pair<FaceInstruction, Float> {
        // Example: after a hold has started, six mismatching frames in a row are absorbed. The
        // seventh runs `resetLogic`. A steady frame in between refills the budget to six.
        if (consecutiveAlignments > 0 && graceFramesLeft > 0) {
            graceFramesLeft--
            // Only set the pause start once when the grace begins, not on each mismatch frame,
            // so continuous transitional false-frames don't reset the start time indefinitely.
            if (gracePauseStart == null) {
                gracePauseStart = System.currentTimeMillis()
            }
            // Keep showing "Stay steady" since we are within grace tolerance bounds (prevents flicker)
            return Pair(FaceInstruction.HOLD_ON, 1.0f)
        }

        // Grace is refilled here because the branch-specific reset has already cleared or kept the
        // counters. The budget only takes effect once a new hold sets `consecutiveAlignments`
        // above zero.
        graceFramesLeft = GRACE_FRAME_LIMIT
        gracePauseStart = null
        resetLogic()
        return Pair(instruction, score)
    }

    /**
     * Example: in a 1000×800 frame, a box that moves 10 px left and grows 16 px in height gives dx
     * 0.01 and dh 0.02. The result is 0.02, which is steady under the loose threshold but not
     * under the tight one.
     */
    private fun stabilityDiff(current: FaceDetectionResult?, videoWidth: Float, videoHeight: Float): Float? {
        val prev = previousDetection ?: return null
        val cur = current ?: return null
        if (videoWidth <= 0 || videoHeight <= 0) return null
        val dx = abs(prev.boundingBox.left - cur.boundingBox.left) / videoWidth
        val dy = abs(prev.boundingBox.top - cur.boundingBox.top) / videoHeight
        val dw = abs(prev.boundingBox.width() - cur.boundingBox.width()) / videoWidth
        val dh = abs(prev.boundingBox.height() - cur.boundingBox.height()) / videoHeight
        return maxOf(dx, dy, dw, dh)
    }

    /**
     * The instruction is set and announced before `onAutoCapture` runs, so listeners already see
     * `RECOGNISED` when capture starts.
     */
    private fun triggerAutoCapture() {
        _currentInstruction.value = FaceInstruction.RECOGNISED
        this.onInstructionChange?.invoke(FaceInstruction.RECOGNISED)
        this.onAutoCapture?.invoke()
        resetCounters()
    }

    /**
     * Sets `RECOGNISED` without calling `onInstructionChange` or `onAutoCapture`, and leaves
     * `previousDetection` in place.
     */
    fun handleManualCapture() {
        _currentInstruction.value = FaceInstruction.RECOGNISED
        resetCounters()
    }

    private fun resetCounters() {
        consecutiveAlignments = 0
        consecutiveMoveCloser = 0
        consecutiveMisalignments = 0
        consecutiveFaceNotFrontal = 0
        alignmentStartTime = null
        graceFramesLeft = 0
        gracePauseStart = null
    }

    /**
     * Returns to the starting instruction that matches the current mode: `PLACE_HEAD` for
     * auto-detection, `PLACE_HEAD_PHOTO` for manual capture.
     */
    fun reset() {
        _currentInstruction.value = if (_isAutoDetectionEnabled.value) {
            FaceInstruction.PLACE_HEAD
        } else {
            FaceInstruction.PLACE_HEAD_PHOTO
        }
        _alignmentScore.value = 0f
        resetCounters()
        previousDetection = null
    }

    /**
     * Callbacks are detached before the engine is released, so late results or timings do not
     * reach this manager. The engine class is read before `detector` is nulled so the latency
     * event can name it, and the event is sent only when `drain` returns a summary.
     */
    fun cleanup() {
        detector?.onDetectionResult = null
        detector?.onInferenceLatencyMs = null
        val engineClass = detector?.javaClass?.name
        latencySampler.drain()?.let { summary ->
            EventService.cameraErrorLog(
                event = "DETECTOR_INFERENCE_LATENCY",
                step = SessionEventStep.FACE_PASSIVE_LIVENESS,
                component = SessionEventComponent.FACE_CAMERA,
                additionalData = mapOf(
                    "detector" to "face",
                    "engine_class" to (engineClass ?: "unknown"),
                    "p50_ms" to summary.p50Ms,
                    "p95_ms" to summary.p95Ms,
                    "samples" to summary.samples
                )
            )
        }
        detector?.cleanup()
        detector = null
    }
}
