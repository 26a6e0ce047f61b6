/*
 * Turns each Camera2 device-open event into an OpenOutcome for a suspended caller: the opened
 * device with no failure on success, or no device plus a failure code. Every callback passes that
 * outcome to deliverOpen along with the shared delivered and abandoned flags, the callback thread
 * and the continuation.
 */
package me.didit.sdk.core.utils

import android.hardware.camera2.CameraDevice
import android.util.Log
import kotlinx.coroutines.CancellableContinuation
import me.didit.sdk.core.utils.FrontCameraCapture.CameraCallbackThread
import me.didit.sdk.core.utils.FrontCameraCapture.OpenOutcome
import java.util.concurrent.atomic.AtomicBoolean

/** Device-open callback. Disconnected or failed devices are closed before the
 *  failure outcome is delivered. */
internal class OpenDeviceCallback(
    private val delivered: AtomicBoolean,
    private val callbackThread: CameraCallbackThread,
    private val abandoned: AtomicBoolean,
    private val cont: CancellableContinuation<OpenOutcome>
) : CameraDevice.StateCallback() {

    override fun onOpened(camera: CameraDevice) {
        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[FrontCameraCapture] onOpened")
        deliverOpen(delivered, callbackThread, abandoned, cont, OpenOutcome(camera, null))
    }

    override fun onDisconnected(camera: CameraDevice) {
        if (SdkLogger.isEnabled) Log.w("DiditSDK", "[FrontCameraCapture] onDisconnected")
        // The outcome carries a null device, so the caller never receives this camera and cannot
        // close it later.
        camera.close()
        deliverOpen(delivered, callbackThread, abandoned, cont, OpenOutcome(null, FrontCaptureFailure.CAMERA_OPEN_DISCONNECTED))
    }

    override fun onError(camera: CameraDevice, error: Int) {
        if (SdkLogger.isEnabled) Log.e("DiditSDK", "[FrontCameraCapture] Camera open error: $error")
        // The numeric error is only logged; every value maps to CAMERA_OPEN_ERROR, which
        // FrontCameraCapturePolicy treats as retryable.
        camera.close()
        deliverOpen(delivered, callbackThread, abandoned, cont, OpenOutcome(null, FrontCaptureFailure.CAMERA_OPEN_ERROR))
    }
}
