/*
 * Runs a CameraX session for document scanning. It binds a preview, a full-quality still capture
 * and an RGBA analysis stream to one lifecycle owner. Analysis frames become upright, optionally
 * mirrored bitmaps that go to frameHandler on a background thread. Still captures are decoded,
 * rotated and returned with a crop rect mapped into the rotated image. Flash, initialization,
 * first-frame and zoom state are published as StateFlows. setupAndStartSession must run before
 * capture, torch or zoom do anything; stopSession resets the flows and observers, and cleanup ends
 * the executor for good.
 */
package me.didit.sdk.features.document.camera

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.camera2.CameraCharacteristics
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.ZoomState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.didit.sdk.core.utils.SdkLogger

/**
 * CameraManager — CameraX controller for document scanning with real-time frame analysis.
 */
public class CameraManager(
    private val context: Context,
    private val cameraSelector: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA,
    public val isFrontCamera: Boolean = cameraSelector == CameraSelector.DEFAULT_FRONT_CAMERA,
    private val physicalCameraId: String? = null,
    private val unmirrorFrontPreview: Boolean = false,
) {

    /**
     * These stay null until the provider future in setupAndStartSession completes; capturePhoto,
     * toggleTorch and setZoomRatio fall back to no-op or null results while they are null.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    private var camera: Camera? = null
    private var preview: Preview? = null
    private var imageCapture: ImageCapture? = null
    private var imageAnalysis: ImageAnalysis? = null

    /**
     * Holds the torch state requested through toggleTorch, not a value read back from the camera;
     * stopSession resets it to false.
     */
    private val _isFlashEnabled = MutableStateFlow(false)
    public val isFlashEnabled: StateFlow<Boolean> = _isFlashEnabled.asStateFlow()

    private val _hasFlashUnit = MutableStateFlow(false)
    public val hasFlashUnit: StateFlow<Boolean> = _hasFlashUnit.asStateFlow()

    private val _isInitialized = MutableStateFlow(false)
    public val isInitialized: StateFlow<Boolean> = _isInitialized.asStateFlow()

    /**
     * Set true once per session, on the first STREAMING state from the attached PreviewView;
     * stopSession clears it so a restart can report its first frame again.
     */
    private val _isFirstFrameReceived = MutableStateFlow(false)
    public val isFirstFrameReceived: StateFlow<Boolean> = _isFirstFrameReceived.asStateFlow()

    private val _zoomState = MutableStateFlow<ZoomState?>(null)
    public val zoomState: StateFlow<ZoomState?> = _zoomState.asStateFlow()

    /**
     * Kept so capturePreviewBitmap can read the view and stopSession can detach the observers
     * registered on this owner.
     */
    private var attachedPreviewView: PreviewView? = null
    private var sessionOwner: LifecycleOwner? = null

    // Frame processing — frames from the analysis use case are passed to frameHandler while enabled
    public var isFrameProcessingEnabled: Boolean = false
    /**
     * Called on the cameraExecutor thread, not the main thread, with the bitmap, an uptime
     * timestamp in ms, the bitmap's width and height after rotation, and a last argument that this
     * class always passes as 0 because rotation is already applied.
     */
    public var frameHandler: ((Bitmap, Long, Float, Float, Int) -> Unit)? = null

    /**
     * One thread runs both the analyzer and the capture callbacks, so they never run at the same
     * time; cleanup shuts it down.
     */
    private val cameraExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    public companion object {
        // Suspends until the provider is ready and resumes on the main executor; any enumeration
        // failure is logged and yields an empty list, never an exception.
        public suspend fun availableCameraOptions(context: Context): List<CameraOption> =
            suspendCancellableCoroutine { continuation ->
                val providerFuture = ProcessCameraProvider.getInstance(context.applicationContext)
                providerFuture.addListener(
                    {
                        val options = try {
                            val provider = providerFuture.get()
                            buildCameraOptions(provider.availableCameraInfos)
                        } catch (e: Exception) {
                            if (SdkLogger.isEnabled()) {
                                Log.e("DiditSDK", "[CameraManager] Failed to enumerate cameras: ${e.message}")
                            }
                            emptyList()
                        }

                        continuation.resume(options)
                    },
                    ContextCompat.getMainExecutor(context),
                )
            }

        public fun isAuthorized(context: Context): Boolean =
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED

        // Cameras whose Camera2 info or lens facing cannot be read are logged and dropped; every
        // remaining camera gets a label and a selector that targets its Camera2 id.
        private fun buildCameraOptions(cameraInfos: List<CameraInfo>): List<CameraOption> {
            val descriptors = cameraInfos.mapNotNull { cameraInfo ->
                try {
                    val camera2Info = Camera2CameraInfo.from(cameraInfo)
                    CameraOptionDescriptor(
                        id = camera2Info.cameraId,
                        isFront = camera2Info.getCameraCharacteristic(CameraCharacteristics.LENS_FACING) ==
                            CameraCharacteristics.LENS_FACING_FRONT,
                    )
                } catch (e: Exception) {
                    if (SdkLogger.isEnabled()) {
                        Log.e("DiditSDK", "[CameraManager] Failed to build camera option: ${e.message}")
                    }
                    null
                }
            }

            return buildCameraOptionLabels(descriptors).map { label ->
                CameraOption(
                    id = label.id,
                    label = label.label,
                    selector = cameraSelectorForId(label.id),
                    isFront = label.isFront,
                )
            }
        }

        // Numbers back and front cameras separately, in enumeration order
        internal fun buildCameraOptionLabels(descriptors: List<CameraOptionDescriptor>): List<CameraOptionLabel> {
            // Example: descriptors back, front, back become "Back camera 1", "Front camera 1",
            // "Back camera 2".
            var backCount = 0
            var frontCount = 0
            return descriptors.map { descriptor ->
                val label = if (descriptor.isFront) {
                    frontCount++
                    "Front camera $frontCount"
                } else {
                    backCount++
                    "Back camera $backCount"
                }
                CameraOptionLabel(descriptor.id, label, descriptor.isFront)
            }
        }

        // Takes the first option with the wanted facing, else the first option of any facing; the
        // result is null only for an empty list.
        internal fun selectPreferredCameraOption(options: List<CameraOption>, prefersFront: Boolean): CameraOption? =
            options.firstOrNull { it.isFront == prefersFront } ?: options.firstOrNull()

        // The filter keeps only the camera with this Camera2 id; a camera whose info throws counts
        // as a non-match instead of failing the filter.
        private fun cameraSelectorForId(cameraId: String): CameraSelector =
            CameraSelector.Builder()
                .addCameraFilter { cameras ->
                    cameras.filter { camera ->
                        runCatching {
                            Camera2CameraInfo.from(camera).cameraId == cameraId
                        }.getOrDefault(false)
                    }
                }
                .build()

        // Example: permission granted, no selection, enumeration finished with an empty list gives
        // true; without permission it is always false.
        internal fun canBindCameraPreview(
            hasCameraPermission: Boolean,
            selectedCamera: CameraOption?,
            hasEnumeratedCameraOptions: Boolean,
        ): Boolean = hasCameraPermission && (selectedCamera != null || hasEnumeratedCameraOptions)
    }

    /**
     * Returns at once; all binding happens on the main executor after the provider future
     * completes, and any exception there is logged and passed to onError on that thread.
     */
    public fun setupAndStartSession(
        lifecycleOwner: LifecycleOwner,
        previewView: PreviewView,
        onError: (Exception) -> Unit = {},
    ) {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)

        cameraProviderFuture.addListener(
            {
                try {
                    cameraProvider = cameraProviderFuture.get()

                    // applyPhysicalCameraId must run on each builder before build(), because the
                    // Camera2 option is read at build time.
                    val previewUseCase = Preview.Builder()
                        .apply { applyPhysicalCameraId() }
                        .build()
                        .also { it.setSurfaceProvider(previewView.surfaceProvider) }
                    preview = previewUseCase

                    val imageCaptureUseCase = ImageCapture.Builder()
                        .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                        .apply { applyPhysicalCameraId() }
                        .build()
                    imageCapture = imageCaptureUseCase

                    // KEEP_ONLY_LATEST drops frames while the handler is busy. RGBA_8888 gives a
                    // single plane with 4 bytes per pixel, which the copy below depends on.
                    val imageAnalysisUseCase = ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                        .apply { applyPhysicalCameraId() }
                        .build()
                    // Frames are converted only while processing is enabled and a handler is set;
                    // every path still reaches the close below so the stream keeps delivering.
                    imageAnalysisUseCase.setAnalyzer(cameraExecutor) { imageProxy ->
                        if (isFrameProcessingEnabled && frameHandler != null) {
                            try {
                                val w = imageProxy.width
                                val h = imageProxy.height
                                val rotation = imageProxy.imageInfo.rotationDegrees

                                val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                                imageProxy.use { proxy ->
                                    val plane = proxy.planes[0]
                                    // A row may end in padding past its w pixels: then each row is
                                    // packed on its own before the copy.
                                    val pixels = if (plane.rowStride == w * 4) plane.buffer else {
                                        // Example: w = 640 with rowStride 2624 copies 2560 bytes
                                        // per row and skips the 64 padding bytes, giving a dense
                                        // 640 × h × 4 buffer.
                                        val packed = ByteBuffer.allocate(w * h * 4)
                                        val row = ByteArray(w * 4)
                                        for (y in 0 until h) {
                                            // Each row is read from its stride offset, so the
                                            // padding between rows is never copied.
                                            plane.buffer.position(y * plane.rowStride)
                                            plane.buffer.get(row)
                                            packed.put(row)
                                        }
                                        // Rewound so copyPixelsFromBuffer reads from the first
                                        // packed byte rather than the end.
                                        packed.apply { rewind() }
                                    }
                                    bitmap.copyPixelsFromBuffer(pixels)
                                }

                                // Rotation is applied first and the mirror second, so the flip is
                                // horizontal in the upright image. A front camera frame is flipped
                                // here unless unmirrorFrontPreview is set; in that case the
                                // preview view is flipped instead.
                                val matrix = Matrix()
                                if (rotation != 0) {
                                    matrix.postRotate(rotation.toFloat())
                                }
                                if (isFrontCamera && !unmirrorFrontPreview) {
                                    matrix.postScale(-1f, 1f)
                                }
                                // A rotated copy swaps dimensions when needed, e.g. a 640×480
                                // frame at 90° becomes 480×640; with no transform the original
                                // bitmap is passed on without a copy.
                                val finalBitmap = if (!matrix.isIdentity) {
                                    Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
                                } else {
                                    bitmap
                                }

                                val trueW = finalBitmap.width.toFloat()
                                val trueH = finalBitmap.height.toFloat()
                                // The timestamp is taken at delivery with uptimeMillis, not from
                                // the frame's sensor timestamp.
                                val timestampMs = SystemClock.uptimeMillis()

                                frameHandler?.invoke(finalBitmap, timestampMs, trueW, trueH, 0)
                            } catch (e: Exception) {
                                // Ignore
                            }
                        }
                        imageProxy.close()
                    }
                    imageAnalysis = imageAnalysisUseCase

                    // With a viewport, all three use cases are bound as a group sharing that
                    // viewport; without one they are bound individually.
                    val viewPort = previewView.viewPort

                    // Unbinding first leaves only this session's three use cases on the camera,
                    // even when setup is called again.
                    cameraProvider?.unbindAll()

                    camera = if (viewPort != null) {
                        val useCaseGroup = UseCaseGroup.Builder()
                            .setViewPort(viewPort)
                            .addUseCase(previewUseCase)
                            .addUseCase(imageCaptureUseCase)
                            .addUseCase(imageAnalysisUseCase)
                            .build()
                        cameraProvider?.bindToLifecycle(lifecycleOwner, cameraSelector, useCaseGroup)
                    } else {
                        cameraProvider?.bindToLifecycle(
                            lifecycleOwner,
                            cameraSelector,
                            previewUseCase,
                            imageCaptureUseCase,
                            imageAnalysisUseCase,
                        )
                    }

                    // Only cameras that report a flash unit get a true value; toggleTorch checks
                    // the same flag before acting.
                    _hasFlashUnit.value = camera?.cameraInfo?.hasFlashUnit() == true
                    _isInitialized.value = true

                    // Reset to 1 in every other case, so a flip left by an earlier unmirrored
                    // front session does not carry over.
                    previewView.scaleX = if (isFrontCamera && unmirrorFrontPreview) -1f else 1f
                    attachedPreviewView = previewView
                    sessionOwner = lifecycleOwner

                    // Observe zoom state
                    camera?.cameraInfo?.zoomState?.observe(lifecycleOwner) { state ->
                        _zoomState.value = state
                    }

                    // The check on the flow value makes this log and set happen once, even though
                    // STREAMING can be reported again later in the session.
                    val streamObserver = Observer<PreviewView.StreamState> { state ->
                        if (state == PreviewView.StreamState.STREAMING && !_isFirstFrameReceived.value) {
                            _isFirstFrameReceived.value = true
                            if (SdkLogger.isEnabled()) {
                                Log.d("DiditSDK", "[CameraManager] First preview frame received")
                            }
                        }
                    }
                    previewView.previewStreamState.observe(lifecycleOwner, streamObserver)

                    if (SdkLogger.isEnabled()) {
                        Log.i("DiditSDK", "[CameraManager] Camera initialized successfully")
                    }
                } catch (e: Exception) {
                    if (SdkLogger.isEnabled()) {
                        Log.e("DiditSDK", "[CameraManager] Failed to initialize camera: ${e.message}")
                    }
                    onError(e)
                }
            },
            ContextCompat.getMainExecutor(context),
        )
    }

    /**
     * Without a bound ImageCapture the callback runs at once on the caller's thread. Otherwise it
     * runs later on the main thread, with a null bitmap on decode or capture failure and a null
     * rect when the crop is empty.
     */
    public fun capturePhoto(onCaptured: (Bitmap?, Rect?) -> Unit) {
        val imageCapture = imageCapture
        if (imageCapture == null) {
            if (SdkLogger.isEnabled()) {
                Log.e("DiditSDK", "[CameraManager] ImageCapture not initialized")
            }
            onCaptured(null, null)
            return
        }

        imageCapture.takePicture(
            cameraExecutor,
            object : ImageCapture.OnImageCapturedCallback() {
                // The bitmap and the crop rect are both read from the proxy, so both are computed
                // before close.
                override fun onCaptureSuccess(image: ImageProxy) {
                    val bitmap = imageProxyToBitmap(image)
                    val rotatedCropRect = rotateCropRect(
                        cropRect = image.cropRect,
                        rotationDegrees = image.imageInfo.rotationDegrees,
                        width = image.width,
                        height = image.height,
                    )
                    image.close()
                    ContextCompat.getMainExecutor(context).execute { onCaptured(bitmap, rotatedCropRect) }
                }

                override fun onError(exception: ImageCaptureException) {
                    if (SdkLogger.isEnabled()) {
                        Log.e("DiditSDK", "[CameraManager] Photo capture failed: ${exception.message}")
                    }
                    ContextCompat.getMainExecutor(context).execute { onCaptured(null, null) }
                }
            },
        )
    }

    /**
     * Maps the sensor-space crop rect into the rotated bitmap's coordinates. Example: 4000×3000 at
     * 90°, the bounds rotate to (-3000,0,0,4000) and are shifted by 3000, so a full crop becomes
     * (0,0,3000,4000).
     */
    private fun rotateCropRect(
        cropRect: Rect,
        rotationDegrees: Int,
        width: Int,
        height: Int,
    ): Rect? {
        if (cropRect.isEmpty || width <= 0 || height <= 0) return null

        val matrix = Matrix().apply { postRotate(rotationDegrees.toFloat()) }
        val targetBounds = RectF(0f, 0f, width.toFloat(), height.toFloat())
        matrix.mapRect(targetBounds)

        val rotatedBounds = RectF(cropRect)
        matrix.mapRect(rotatedBounds)
        rotatedBounds.offset(-targetBounds.left, -targetBounds.top)

        // Coordinates are rounded to the nearest integer.
        return Rect().also(rotatedBounds::round)
    }

    /**
     * Does nothing without a requested id or below API 28; builders of any other type are ignored.
     * There is one branch per builder because Extender is typed by the builder it wraps.
     */
    private fun <T> T.applyPhysicalCameraId() {
        val requestedPhysicalCameraId = physicalCameraId ?: return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return

        when (this) {
            is Preview.Builder -> {
                Camera2Interop.Extender(this).setPhysicalCameraId(requestedPhysicalCameraId)
            }
            is ImageCapture.Builder -> {
                Camera2Interop.Extender(this).setPhysicalCameraId(requestedPhysicalCameraId)
            }
            is ImageAnalysis.Builder -> {
                Camera2Interop.Extender(this).setPhysicalCameraId(requestedPhysicalCameraId)
            }
        }
    }

    /**
     * Does nothing before binding or on cameras without flash. The flow is flipped right after the
     * request, without waiting for the enableTorch result.
     */
    public fun toggleTorch() {
        val cam = camera ?: return
        if (cam.cameraInfo.hasFlashUnit()) {
            val newState = !_isFlashEnabled.value
            cam.cameraControl.enableTorch(newState)
            _isFlashEnabled.value = newState
            if (SdkLogger.isEnabled()) {
                Log.d("DiditSDK", "[CameraManager] Torch ${if (newState) "enabled" else "disabled"}")
            }
        }
    }

    /**
     * onComplete runs exactly once: at once when no camera is bound, otherwise on the main thread
     * after the zoom future settles, whether it failed or not.
     */
    public fun setZoomRatio(ratio: Float, onComplete: () -> Unit) {
        val cam = camera ?: run {
            onComplete()
            return
        }
        val future = cam.cameraControl.setZoomRatio(ratio)
        future.addListener(
            {
                try {
                    future.get()
                } catch (e: Exception) {
                    if (SdkLogger.isEnabled()) {
                        Log.w("DiditSDK", "[CameraManager] failed to apply zoom ratio: ${e.message}")
                    }
                }
                onComplete()
            },
            ContextCompat.getMainExecutor(context),
        )
    }

    /**
     * Returns null before a session attaches a view or while the view has no bitmap. When the view
     * carries a negative scaleX, the bitmap is mirrored horizontally to follow it.
     */
    public fun capturePreviewBitmap(): Bitmap? {
        val pv = attachedPreviewView ?: return null
        val bitmap = pv.bitmap ?: return null
        if (pv.scaleX >= 0f) return bitmap
        val mirrored = Matrix().apply { postScale(-1f, 1f) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, mirrored, false)
    }

    /**
     * Errors while unbinding are logged and swallowed. The flow resets sit inside the try, so an
     * unbind failure leaves them unchanged.
     */
    public fun stopSession() {
        try {
            cameraProvider?.unbindAll()
            _isInitialized.value = false
            _isFirstFrameReceived.value = false
            _isFlashEnabled.value = false
            _zoomState.value = null
            // The zoom and stream observers of this session go, so a restart adds its own only.
            sessionOwner?.let { owner ->
                camera?.cameraInfo?.zoomState?.removeObservers(owner)
                attachedPreviewView?.previewStreamState?.removeObservers(owner)
            }
            attachedPreviewView = null

            if (SdkLogger.isEnabled()) {
                Log.i("DiditSDK", "[CameraManager] Camera session stopped")
            }
        } catch (e: Exception) {
            if (SdkLogger.isEnabled()) {
                Log.e("DiditSDK", "[CameraManager] Error stopping camera: ${e.message}")
            }
        }
    }

    /**
     * Call last: after the shutdown, the executor no longer accepts work, so the analyzer and
     * capture callbacks cannot run on it.
     */
    public fun cleanup() {
        stopSession()
        cameraExecutor.shutdown()
    }

    /**
     * plane 0 holds the encoded still image that BitmapFactory decodes. A failed decode ends in
     * null here, either directly or through the caught exception when a rotation is pending.
     */
    private fun imageProxyToBitmap(image: ImageProxy): Bitmap? {
        return try {
            val buffer = image.planes[0].buffer
            val bytes = ByteArray(buffer.remaining())
            buffer.get(bytes)
            var bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

            val rotationDegrees = image.imageInfo.rotationDegrees
            val matrix = Matrix()
            if (rotationDegrees != 0) {
                matrix.postRotate(rotationDegrees.toFloat())
            }

            if (!matrix.isIdentity) {
                // filter = true smooths the rotated still, unlike the analysis path, which rotates
                // without filtering.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            }

            bitmap
        } catch (e: Exception) {
            if (SdkLogger.isEnabled()) {
                Log.e("DiditSDK", "[CameraManager] Failed to convert image: ${e.message}")
            }
            null
        }
    }
}
