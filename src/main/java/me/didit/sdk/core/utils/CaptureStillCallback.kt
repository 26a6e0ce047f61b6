package me.didit.sdk.core.utils

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.util.Log
import kotlinx.coroutines.CancellableContinuation
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Still-capture callback that funnels failure into the attempt's finish
 * step. Success is delivered asynchronously via the
 * [ImageReader.OnImageAvailableListener] installed in
 * [CaptureStillImageListener]; this just handles the Camera2
 * reported-failure path.
 */
internal class CaptureStillCallback(
    private val resumed: AtomicBoolean,
    private val cont: CancellableContinuation<FrontCameraCapture.AttemptOutcome>,
) : CameraCaptureSession.CaptureCallback() {
    /**
     * Only failure is handled here. A successful capture is finished by the image listener.
     */
    override fun onCaptureFailed(
        session: CameraCaptureSession,
        request: CaptureRequest,
        failure: CaptureFailure,
    ) {
        if (SdkLogger.isEnabled) {
            // The reason is only logged; every reason maps to CAPTURE_FAILED.
            Log.e("DiditSDK", "[FrontCameraCapture] Capture failed reason=${failure.reason}")
        }
        FrontCameraCapture.finish(
            resumed,
            cont,
            FrontCameraCapture.AttemptOutcome(bitmap = null, failure = FrontCaptureFailure.CAPTURE_FAILED),
        )
    }
}
