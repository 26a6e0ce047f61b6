package me.didit.sdk.core.ml

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF

import java.util.concurrent.CancellationException

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep

/**
 * Manages document detection and auto-capture.
 *
 * Features:
 * - Grace period: tolerates up to 4 bad frames while the position is locked
 * - Manual capture as fallback
 * - Quality counter separate from position counter
 * - Stability tracking
 * - Position validation (aspect ratio, size, centering)
 * - Closeness score calculation
 */
internal class DocumentDetectionManager {

    // =========================================================================
    // Configuration
    // =========================================================================

    var isPassport: Boolean = false
        set(value) {
            field = value
            // Switching the document type swaps the capture thresholds and stability window. The
            // aspect ratio target follows isPassport directly.
            config = if (value) DetectionConfig.PASSPORT else DetectionConfig.ID_CARD
        }

    var isBackSide: Boolean = false

    /** Guide frame in view coordinates */
    var guideFrame: RectF = RectF()

    var onAutoCapture: (() -> Unit)? = null
    var onInstructionChange: ((InstructionMessage) -> Unit)? = null

    // =========================================================================
    // Internal State
    // =========================================================================

    private var detector: DocumentDetectorEngine? = null

    var isAutoDetectionEnabled: Boolean = false
        private set

    private var config: DetectionConfig = DetectionConfig.ID_CARD

    private val _state = MutableStateFlow<DetectionState>(DetectionState.Loading)
    val state: StateFlow<DetectionState> = _state.asStateFlow()

    // Separate counters
    private var positionCounter = 0  // Position checks passed
    private var qualityCounter = 0   // Quality checks passed

    private var stableStartTime: Long = 0
    private val detectionHistory = mutableListOf<DocumentDetectionResult>()

    /**
     * Number of bad frames that may still be bridged while the position is
     * locked (positionCounter > 0). Refilled to graceFrameLimit on every stable frame.
     */
    private var graceFramesLeft: Int = 0
    private val graceFrameLimit: Int = 4

    /** Closeness of the detected document to the guide frame. */
    private val _closenessScore = MutableStateFlow(0f)
    val closenessScore: StateFlow<Float> = _closenessScore.asStateFlow()

    /** True while aligned frames pass the image quality check. */
    private val _isScanning = MutableStateFlow(false)
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()

    private val _currentInstruction = MutableStateFlow(InstructionMessage.LOADING)
    val currentInstruction: StateFlow<InstructionMessage> = _currentInstruction.asStateFlow()

    /** Last detected document bounding box in view coordinates. */
    private val _detectedBoundingBoxInViewCoords = MutableStateFlow<RectF?>(null)
    val detectedBoundingBoxInViewCoords: StateFlow<RectF?> = _detectedBoundingBoxInViewCoords.asStateFlow()

    // Grace period for lock: pause timer instead of reset
    private var gracePauseStart: Long? = null

    // View dimensions for coordinate transformation
    var viewWidth: Float = 0f
    var viewHeight: Float = 0f

    // Most recent frame passed to the detector, used for the image quality check.
    private var lastBitmap: Bitmap? = null

    var autoDetectionFailureReason: String? = null
        private set

    // Delay in seconds for the manual capture button.
    val manualButtonDelay = 5.0
    private val latencySampler = InferenceLatencySampler()

    // =========================================================================
    // Initialization
    // =========================================================================

    suspend fun initialize(context: Context) {
        // A failure reason and latency samples from a previous initialization must not carry over.
        autoDetectionFailureReason = null
        latencySampler.reset()

        // Without any engine, the instruction stays as it was and only the state reports the
        // manual fallback.
        val current = DocumentDetectorEngineLoader.create()
        if (current == null) {
            isAutoDetectionEnabled = false
            _state.value = DetectionState.Error(fallbackToManual = true)
            return
        }
        _state.value = DetectionState.Loading
        _currentInstruction.value = InstructionMessage.LOADING

        // Try the first engine; on failure fall back to the next candidate once.
        var engine: DocumentDetectorEngine = current
        try {
            val modelFile = withContext(Dispatchers.IO) {
                ModelDownloader.ensureModelAvailable(context)
            }

            if (modelFile == null) {
                if (SdkLogger.isEnabled) {
                    android.util.Log.e("DiditSDK", "[DetectionManager] Model download failed")
                }
                autoDetectionFailureReason = "Document detection model download failed"
                isAutoDetectionEnabled = false
                _state.value = DetectionState.Error(fallbackToManual = true)
                return
            }

            var initError: Exception? = tryInitialize(engine, modelFile, context)
            if (initError != null) {
                val pick = engine
                val next = DocumentDetectorEngineLoader.createAfter(pick)
                EventService.cameraErrorLog(
                    "DETECTOR_ENGINE_CANDIDATE_INIT_FAILED",
                    SessionEventStep.DOCUMENT_QUALITY_CHECK,
                    SessionEventComponent.DOCUMENT_CAMERA,
                    initError.message,
                    mapOf(
                        "candidate_class" to pick.javaClass.name,
                        "fallback_class" to (next?.javaClass?.name ?: "manual_capture"),
                    ),
                )
                if (next != null) {
                    if (SdkLogger.isEnabled) {
                        android.util.Log.w(
                            "DiditSDK",
                            "[DetectionManager] ${pick.javaClass.simpleName} init failed " +
                                "(${initError.message}); trying ${next.javaClass.simpleName}",
                        )
                    }
                    pick.cleanup()
                    engine = next
                    initError = tryInitialize(next, modelFile, context)
                }
            }
            // After a fallback, this is the second candidate, whatever its outcome. The forced
            // re-download below retries only this engine.
            val chosen = engine

            if (initError != null) {
                if (initError is DetectorRuntimeUnavailableException) {
                    // The runtime itself is unavailable; re-downloading the model
                    // can't help, so fail to manual capture.
                    throw initError
                }

                if (SdkLogger.isEnabled) {
                    android.util.Log.w(
                        "DiditSDK",
                        "[DetectionManager] Detector init failed on every engine " +
                            "(${initError.message}); re-downloading the model once",
                    )
                }
                val refreshed = withContext(Dispatchers.IO) {
                    ModelDownloader.ensureModelAvailable(context, forceDownload = true)
                }
                // Without a refreshed model, the original engine error is what gets reported.
                if (refreshed == null) throw initError
                // If this throws, the outer catch switches to manual capture.
                withContext(Dispatchers.IO) { chosen.initialize(refreshed, context) }
            }

            // Callbacks are attached only after an engine has initialized, so results never arrive
            // before the manager is ready.
            chosen.onDetectionResult = { result, imgWidth, imgHeight ->
                handleDetectionResult(result, imgWidth, imgHeight)
            }
            chosen.onInferenceLatencyMs = { latencyMs -> latencySampler.record(latencyMs) }
            detector = chosen
            isAutoDetectionEnabled = true

            _state.value = DetectionState.Ready
            _currentInstruction.value = if (isBackSide) {
                InstructionMessage.PLACE_DOCUMENT_BACK
            } else {
                InstructionMessage.PLACE_DOCUMENT
            }

            if (SdkLogger.isEnabled) {
                android.util.Log.i(
                    "DiditSDK",
                    "[DetectionManager] Initialized successfully (GPU: ${chosen.isUsingGPU()})",
                )
            }
            EventService.cameraErrorLog(
                "DETECTOR_ENGINE_SELECTED",
                SessionEventStep.DOCUMENT_QUALITY_CHECK,
                SessionEventComponent.DOCUMENT_CAMERA,
                additionalData = mapOf(
                    "detector" to "document",
                    "engine_class" to chosen.javaClass.name,
                ),
            )
        } catch (e: CancellationException) {
            // Don't treat coroutine cancellation as a detector init failure.
            throw e
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) {
                android.util.Log.e("DiditSDK", "[DetectionManager] Initialization failed: ${e.message}")
            }
            // The engine that failed is released, as none takes it on.
            engine.cleanup()
            // Some exceptions have no message, so the class name keeps the reason non-null.
            autoDetectionFailureReason = e.message ?: e.javaClass.simpleName
            isAutoDetectionEnabled = false
            _state.value = DetectionState.Error(fallbackToManual = true)
        }
    }

    /** Returns the init failure cause, or null on success. */
    private suspend fun tryInitialize(
        engine: DocumentDetectorEngine,
        file: java.io.File,
        context: Context,
    ): Exception? = try {
        withContext(Dispatchers.IO) { engine.initialize(file, context) }
        null
    } catch (e: CancellationException) {
        // Never treat cancellation as an init failure.
        throw e
    } catch (e: Exception) {
        e
    }

    // =========================================================================
    // Frame Processing
    // =========================================================================

    fun processFrame(bitmap: Bitmap, timestampMs: Long, videoWidth: Float, videoHeight: Float, rotationDegrees: Int = 0) {
        if (!isAutoDetectionEnabled) return
        val detector = detector ?: return

        lastBitmap = bitmap

        detector.detectAsync(
            bitmap = bitmap,
            timestampMs = timestampMs,
            videoWidth = bitmap.width.toFloat(),
            videoHeight = bitmap.height.toFloat(),
            rotationDegrees = rotationDegrees
        )
    }

    // =========================================================================
    // Detection Result Handler
    // =========================================================================

    private fun handleDetectionResult(
        result: DocumentDetectionResult?,
        imageWidth: Float,
        imageHeight: Float
    ) {
        // A null result means no document in this frame. Grace frames are spent first so a brief
        // dropout keeps the hold.
        if (result == null) {
            // Try grace frames before fully resetting
            if (consumeGraceFrame()) {
                return
            }
            // No document detected - clear lost progress
            updateState(DetectionState.NoDocument)
            _closenessScore.value = 0f
            _isScanning.value = false
            _detectedBoundingBoxInViewCoords.value = null
            _currentInstruction.value = if (isBackSide) {
                InstructionMessage.PLACE_DOCUMENT_BACK
            } else {
                InstructionMessage.PLACE_DOCUMENT
            }
            resetCountersButKeepHistory()
            return
        }

        processDetection(result, imageWidth, imageHeight)
    }

    /**
     * Process a valid detection.
     */
    private fun processDetection(
        detection: DocumentDetectionResult,
        videoWidth: Float,
        videoHeight: Float
    ) {
        // Transform detection to view coordinates
        val transformedRect = transformToViewCoordinates(detection, videoWidth, videoHeight)
        _detectedBoundingBoxInViewCoords.value = transformedRect

        // Check position (aspect ratio, size, centered)
        val (positionResult, closeness) = getPositionFeedback(transformedRect, detection, positionCounter > 0)

        // Values below 1 come from getPositionFeedback. 0.3 means a wrong shape or no guide frame
        // yet; 0.0 means a size or centering issue.
        if (closeness < 1.0f) {
            // If the document was recently aligned and just blipped out, keep the hold.
            if (consumeGraceFrame()) return
            // Position not optimal: show partial progress via closeness.
            _closenessScore.value = closeness
            updateState(DetectionState.Detected(closeness))
            _isScanning.value = false
            _currentInstruction.value = positionResult
            resetCountersButKeepHistory()
            return
        }

        // Position is good; closeness is now 1.0f
        _closenessScore.value = closeness

        // Check stability
        val stabilityResult = checkDocumentStability(detection, videoWidth, videoHeight)

        // positionCounter is not incremented here, so collecting history never counts toward
        // capture.
        if (stabilityResult is StabilityResult.NeedMoreFrames) {
            updateState(DetectionState.Aligned)
            _currentInstruction.value = InstructionMessage.HOLD_STILL
            // Don't reset counters, just wait for more history
            return
        }

        if (stabilityResult is StabilityResult.Unstable) {
            // Recently aligned: forgive a single jumpy frame and drop it from history.
            if (consumeGraceFrame()) {
                // The jumpy frame is removed from history so it does not fail the next frames'
                // comparisons.
                detectionHistory.removeLastOrNull()
                return
            }
            // Moving
            updateState(DetectionState.Detected(closeness)) // Keeps color from position
            _currentInstruction.value = InstructionMessage.HOLD_STILL
            resetCountersButKeepHistory() // Keep history to recover faster
            return
        }

        // Track stable time
        if (stableStartTime == 0L) {
            stableStartTime = System.currentTimeMillis()
            gracePauseStart = null // Clear pause when starting
        } else {
            if (gracePauseStart != null) {
                val pauseDuration = System.currentTimeMillis() - gracePauseStart!!
                stableStartTime += pauseDuration // Shift start time forward
                gracePauseStart = null
            }
        }
        // Every stable frame refills the grace budget. Up to 4 consecutive bad frames are bridged
        // after the last stable one.
        graceFramesLeft = graceFrameLimit

        // Increment position counter
        positionCounter++

        // Check image quality if we have enough history AND position is good
        if (positionCounter > 1) {
            val bitmap = lastBitmap
            // With no bitmap available, counters advance but state and instruction are left
            // unchanged this frame.
            if (bitmap != null) {
                // Built from the detection in image coordinates, not view coordinates, because it
                // crops the bitmap. It is clamped to the bitmap bounds below.
                val rect = android.graphics.Rect(
                    detection.originX.toInt(), detection.originY.toInt(),
                    (detection.originX + detection.width).toInt(), (detection.originY + detection.height).toInt()
                )
                // Ensure rect is within bitmap bounds
                rect.left = max(0, rect.left)
                rect.top = max(0, rect.top)
                rect.right = min(bitmap.width, rect.right)
                rect.bottom = min(bitmap.height, rect.bottom)

                val qualityResult = ImageQualityAnalyzer.analyze(bitmap, rect)
                if (qualityResult.isGood) {
                    qualityCounter++
                    updateState(DetectionState.Scanning)
                    _isScanning.value = true
                    _currentInstruction.value = InstructionMessage.HOLD_STILL
                } else {
                    // Bad quality: keep the position counter and show the quality issue
                    updateState(DetectionState.Aligned)
                    _isScanning.value = false
                    _currentInstruction.value = qualityResult.issue ?: InstructionMessage.HOLD_STILL
                    // Quality passes must be consecutive, so one bad frame restarts the quality
                    // count. The position count is kept.
                    qualityCounter = 0
                }
            }
        } else {
            // Not enough history yet
            updateState(DetectionState.Aligned)
            _currentInstruction.value = InstructionMessage.HOLD_STILL
        }

        // Check for auto-capture
        val shouldCapture = positionCounter >= config.requiredPositionCount &&
                qualityCounter >= config.requiredQualityCount
        val isStableLongEnough = hasElapsedMinimumStableTime()

        if (shouldCapture && isStableLongEnough) {
            triggerAutoCapture()
        }
    }

    /**
     * Get position feedback.
     * Pass transformedRect in View Coordinates.
     */
    private fun getPositionFeedback(
        transformedRect: RectF,
        detection: DocumentDetectionResult,
        allowExtraTolerance: Boolean
    ): Pair<InstructionMessage, Float> {
        val targetRatio = if (isPassport) passportAspectRatio else idCardAspectRatio

        // 1. Check Aspect Ratio using screen dimensions
        val screenRatio = if (transformedRect.height() > 0) {
            transformedRect.width() / transformedRect.height()
        } else {
            // A zero-height rect falls back to the ratio reported in image space.
            detection.aspectRatio
        }

        // Final Tolerance: Base + Passport Relax + Holding Extra
        val passportExtra = if (isPassport) 0.10f else 0f
        val extra = if (allowExtraTolerance) holdingExtraAspectRatioTolerance else 0f
        val tolerance = aspectRatioTolerance + passportExtra + extra

        val ratioDiff = abs(screenRatio - targetRatio)
        // If the box is way off, it's definitely not our document
        if (ratioDiff / targetRatio > tolerance) {
            return Pair(InstructionMessage.PLACE_DOCUMENT, 0.3f)
        }

        // 2. Check Size
        val guideArea = guideFrame.width() * guideFrame.height()
        // The guide frame has not been laid out yet, so no position can pass.
        if (guideArea <= 0) return Pair(InstructionMessage.PLACE_DOCUMENT, 0.3f)

        val maxSizeRelax = if (allowExtraTolerance) holdingMaxSizeRelax else 1.0f
        val minSizeRelax = if (allowExtraTolerance) holdingMinSizeRelax else 1.0f

        val area = transformedRect.width() * transformedRect.height()

        // Size limits with example numbers: a 1000×600 guide allows a box up to 1050 wide or 660
        // tall, and at least 390,000 px² in area. While holding, the limits become 1155, 726 and
        // 312,000. tooBig is tested first, so a box that fails both gets MOVE_AWAY.
        val tooBig = transformedRect.width() > guideFrame.width() * 1.05f * maxSizeRelax ||
                     transformedRect.height() > guideFrame.height() * 1.1f * maxSizeRelax

        val tooSmall = area < guideArea * 0.65f * minSizeRelax

        if (tooBig) return Pair(InstructionMessage.MOVE_AWAY, 0.0f)
        if (tooSmall) return Pair(InstructionMessage.MOVE_CLOSER, 0.0f)

        // 3. Check Centering
        var topBottomMargin = 0.15f
        var sideMargin = 0.1f

        // Document ends above the guide bottom: allow wider margins
        if (transformedRect.bottom < guideFrame.bottom) {
             topBottomMargin = 0.2f
             sideMargin = 0.2f
        }

        // Relax Margins
        if (allowExtraTolerance) {
            val marginRelax = holdingMarginRelax // 1.3f
            topBottomMargin *= marginRelax
            sideMargin *= marginRelax
        }

        // A margin is positive when the document sits inside the guide edge. Overhanging the guide
        // gives a negative margin, which always passes here; oversize boxes are caught by the size
        // check.
        val leftMargin = transformedRect.left - guideFrame.left
        val rightMargin = guideFrame.right - transformedRect.right

        val maxHorizontalMargin = guideFrame.width() * sideMargin

        if (leftMargin > maxHorizontalMargin) return Pair(InstructionMessage.MOVE_RIGHT, 0.0f)
        if (rightMargin > maxHorizontalMargin) return Pair(InstructionMessage.MOVE_LEFT, 0.0f)

        val topMargin = transformedRect.top - guideFrame.top
        val bottomMargin = guideFrame.bottom - transformedRect.bottom

        val maxVerticalMargin = guideFrame.height() * topBottomMargin

        if (topMargin > maxVerticalMargin) return Pair(InstructionMessage.MOVE_DOWN, 0.0f)
        if (bottomMargin > maxVerticalMargin) return Pair(InstructionMessage.MOVE_UP, 0.0f)

        // 4. All Good!
        return Pair(InstructionMessage.HOLD_STILL, 1.0f)
    }

    /**
     * Check document stability against the recent detection history.
     */
    private fun checkDocumentStability(
        current: DocumentDetectionResult,
        videoWidth: Float,
        videoHeight: Float
    ): StabilityResult {
        detectionHistory.add(current)
        while (detectionHistory.size > config.stabilityWindowSize) {
            detectionHistory.removeAt(0)
        }

        // At least 3 detections are needed before stability is judged. Until then the caller waits
        // without resetting counters.
        if (detectionHistory.size < 3) {
            return StabilityResult.NeedMoreFrames(detectionHistory.size, 3)
        }

        var maxDelta = 0f
        // While the position is held, movement up to 1.5× the configured threshold still counts as
        // stable.
        val threshold = config.stabilityThreshold *
            if (positionCounter > 0) holdingStabilityRelax else 1f

        // Every earlier entry is compared with the current detection, not just neighbouring pairs.
        // The last index is the current frame itself, so it is skipped. Deltas are fractions of
        // the image size: a 64 px shift in a 1280-wide frame is 0.05.
        for (i in 0 until detectionHistory.size - 1) {
            val prev = detectionHistory[i]

            val dx = abs(prev.originX - current.originX) / videoWidth
            val dy = abs(prev.originY - current.originY) / videoHeight
            val dw = abs(prev.width - current.width) / videoWidth
            val dh = abs(prev.height - current.height) / videoHeight

            val maxChange = maxOf(dx, dy, dw, dh)
            if (maxChange > maxDelta) maxDelta = maxChange

            // The loop returns at the first entry over threshold. In that case maxDelta covers
            // only the entries checked so far.
            if (dx >= threshold || dy >= threshold || dw >= threshold || dh >= threshold) {
                return StabilityResult.Unstable(maxDelta)
            }
        }

        return StabilityResult.Stable(maxDelta)
    }

    /**
     * Transform detection from image coordinates to view coordinates.
     * Handles rotation and aspect fill scaling.
     */
    private fun transformToViewCoordinates(
        detection: DocumentDetectionResult,
        videoWidth: Float,
        videoHeight: Float
    ): RectF {
        // An empty rect has zero height and area. getPositionFeedback then uses the detection's
        // own ratio and, with a laid-out guide, reports MOVE_CLOSER.
        if (viewWidth <= 0 || viewHeight <= 0 || videoWidth <= 0 || videoHeight <= 0) {
            return RectF()
        }

        // 1. Determine source dimensions and rotate coordinates
        val (rotatedDetection, rotatedW, rotatedH) = rotateBoundingBox(
            detection, videoWidth, videoHeight, detector?.getCurrentRotation() ?: 0
        )

        // 2. Calculate Scaling (Aspect Fill)
        val scaleX = viewWidth / rotatedW
        val scaleY = viewHeight / rotatedH
        // Aspect fill picks the larger scale so the frame covers the view, and crops the overflow
        // equally on both sides. A 720×1280 frame in a 1080×2400 view gives scales 1.5 and 1.875.
        // With 1.875, the scaled width is 1350, so offsetX is 135 and offsetY is 0.
        val scale = max(scaleX, scaleY)

        // 3. Calculate Crop Offsets
        val offsetX = (rotatedW * scale - viewWidth) / 2f
        val offsetY = (rotatedH * scale - viewHeight) / 2f

        // 4. Transform
        val viewRect = RectF(
            rotatedDetection.originX * scale - offsetX,
            rotatedDetection.originY * scale - offsetY,
            (rotatedDetection.originX + rotatedDetection.width) * scale - offsetX,
            (rotatedDetection.originY + rotatedDetection.height) * scale - offsetY
        )

        return viewRect
    }

    // Helper to manage rotation logic returning new detection and effective w/h
    private fun rotateBoundingBox(
        det: DocumentDetectionResult,
        w: Float,
        h: Float,
        rotation: Int
    ): Triple<DocumentDetectionResult, Float, Float> {
        return when (rotation) {
            // A 90° rotation maps into an h×w frame. With w=1280 and h=720, a box at (100, 50)
            // sized 400×200 becomes origin (470, 100) sized 200×400.
            90 -> {
                // Portrait: Swap W/H, rotate coordinates
                Triple(
                    det.copy(
                        originX = h - det.originY - det.height,
                        originY = det.originX,
                        width = det.height,
                        height = det.width
                    ),
                    h, w
                )
            }
            180 -> {
                Triple(
                    det.copy(
                        originX = w - det.originX - det.width,
                        originY = h - det.originY - det.height
                    ),
                    w, h
                )
            }
            // A 270° rotation also swaps width and height, mirroring the 90° case on the other
            // axis.
            270 -> {
                Triple(
                    det.copy(
                        originX = det.originY,
                        originY = w - det.originX - det.width,
                        width = det.height,
                        height = det.width
                    ),
                    h, w
                )
            }
            else -> Triple(det, w, h)
        }
    }

    private fun hasElapsedMinimumStableTime(): Boolean {
        if (stableStartTime == 0L) return false
        // Elapsed milliseconds converted to seconds, since minimumStableTime is compared in
        // seconds.
        val elapsed = (System.currentTimeMillis() - stableStartTime) / 1000.0
        return elapsed >= config.minimumStableTime
    }

    private fun triggerAutoCapture() {
        if (SdkLogger.isEnabled) {
            android.util.Log.i("DiditSDK", "[DetectionManager] Auto-capture triggered!")
        }
        _state.value = DetectionState.Captured
        _currentInstruction.value = InstructionMessage.CAPTURED
        _isScanning.value = false
        onAutoCapture?.invoke()
        // Counters and history are cleared after the callback, so another auto-capture requires
        // the full sequence again.
        resetCounters()
    }

    /**
     * This updates state only and never invokes onAutoCapture.
     */
    fun handleManualCapture() {
        _state.value = DetectionState.Captured
        _currentInstruction.value = InstructionMessage.CAPTURED
        _isScanning.value = false
        resetCounters()
    }

    fun reset() {
        // Grace values are left as they are. Grace needs positionCounter > 0, and the next stable
        // frame clears the pause.
        positionCounter = 0
        qualityCounter = 0
        stableStartTime = 0L
        detectionHistory.clear()
        // Without auto-detection, state returns to Error(true) so the manual fallback stays
        // visible.
        _state.value = if (isAutoDetectionEnabled) DetectionState.Ready else DetectionState.Error(true)
        _closenessScore.value = 0f
        _isScanning.value = false
        _detectedBoundingBoxInViewCoords.value = null
        _currentInstruction.value = if (isBackSide) {
            InstructionMessage.PLACE_DOCUMENT_BACK
        } else {
            InstructionMessage.PLACE_DOCUMENT
        }
    }

    // Spend one grace frame while the position is locked: keep HOLD_STILL at full
    // closeness and pause the stable timer. Returns false once the budget is spent
    // so a genuine movement or a lost document still clears the state.
    private fun consumeGraceFrame(): Boolean {
        // Grace applies only once at least one stable frame has been counted. The first grace
        // frame starts the pause that the stable timer later skips.
        if (positionCounter > 0 && graceFramesLeft > 0) {
            graceFramesLeft--
            if (gracePauseStart == null) gracePauseStart = System.currentTimeMillis()
            _closenessScore.value = 1.0f
            _currentInstruction.value = InstructionMessage.HOLD_STILL
            return true
        }
        return false
    }

    private fun resetCounters() {
        positionCounter = 0
        qualityCounter = 0
        stableStartTime = 0L
        graceFramesLeft = 0
        gracePauseStart = null
        detectionHistory.clear()
    }

    /**
     * History is kept, so stability can be judged on the next frame without collecting 3 new
     * detections.
     */
    private fun resetCountersButKeepHistory() {
        positionCounter = 0
        qualityCounter = 0
        stableStartTime = 0L  // Reset stable time when doc is lost/moving
        graceFramesLeft = 0
        gracePauseStart = null
        // DON'T clear history to allow quick recovery
    }

    private fun updateState(newState: DetectionState) {
        _state.value = newState
    }

    fun cleanup() {
        // Callbacks are detached first so late results cannot change state during teardown.
        detector?.onDetectionResult = null
        detector?.onInferenceLatencyMs = null
        val engine = detector?.javaClass?.name
        // drain() empties the sampler, so latency is reported once per session.
        val summary = latencySampler.drain()
        if (summary != null) {
            EventService.cameraErrorLog(
                "DETECTOR_INFERENCE_LATENCY",
                SessionEventStep.DOCUMENT_QUALITY_CHECK,
                SessionEventComponent.DOCUMENT_CAMERA,
                additionalData = mapOf(
                    "detector" to "document",
                    "engine_class" to (engine ?: "unknown"),
                    "p50_ms" to summary.p50Ms,
                    "p95_ms" to summary.p95Ms,
                    "samples" to summary.samples,
                ),
            )
        }
        detector?.cleanup()
        detector = null
        lastBitmap = null
        resetCounters()
        isAutoDetectionEnabled = false
        if (SdkLogger.isEnabled) {
            android.util.Log.i("DiditSDK", "[DetectionManager] Cleaned up")
        }
    }

    private val passportAspectRatio = 1.42f
    /**
     * Width over height of a card; 1.42 is used for a passport page.
     */
    private val idCardAspectRatio = 1.586f
    private val aspectRatioTolerance = 0.15f

    // Relaxations applied while the position is held
    private val holdingMinSizeRelax = 0.8f
    private val holdingMaxSizeRelax = 1.1f
    private val holdingMarginRelax = 1.3f   // Margins * 1.3
    /**
     * Added to the base aspect tolerance only while the position is held.
     */
    private val holdingExtraAspectRatioTolerance = 0.05f

    // Stability relaxation while the position is held
    private val holdingStabilityRelax = 1.5f // +50% tolerance
}
