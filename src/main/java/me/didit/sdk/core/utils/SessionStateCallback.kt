package me.didit.sdk.core.utils

import android.hardware.camera2.CameraCaptureSession
import android.util.Log
import kotlinx.coroutines.CancellableContinuation
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Capture-session configuration callback. [onConfigured] delivers the configured
 * session; [onConfigureFailed] delivers a null session so the waiting caller sees
 * the configuration failure.
 */
internal class SessionStateCallback(
    private val delivered: AtomicBoolean,
    private val abandoned: AtomicBoolean,
    private val cont: CancellableContinuation<CameraCaptureSession?>
) : CameraCaptureSession.StateCallback() {

    /**
     * Both outcomes go through deliverSession with the same flags and continuation, so that helper
     * alone decides whether the waiting caller still receives a result.
     */
    override fun onConfigured(session: CameraCaptureSession) {
        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[FrontCameraCapture] Session configured")
        deliverSession(delivered, abandoned, cont, session)
    }

    override fun onConfigureFailed(session: CameraCaptureSession) {
        if (SdkLogger.isEnabled) Log.e("DiditSDK", "[FrontCameraCapture] Session configuration failed")
        // Null is the failure signal here; the failed session itself is never passed on.
        deliverSession(delivered, abandoned, cont, null)
    }
}
