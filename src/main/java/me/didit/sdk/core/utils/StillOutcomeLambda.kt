/*
 * Adapts FrontCameraCapture.captureStill into a suspend function of a CoroutineScope, binding the
 * open device, its configured session, the ImageReader and the Handler at construction.
 */
package me.didit.sdk.core.utils

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.media.ImageReader
import android.os.Handler
import kotlinx.coroutines.CoroutineScope

internal class StillOutcomeLambda(
    private val cameraDevice: CameraDevice,
    private val session: CameraCaptureSession,
    private val imageReader: ImageReader,
    private val handler: Handler,
) : suspend (CoroutineScope) -> FrontCameraCapture.AttemptOutcome {
    /**
     * The scope argument is ignored; the AttemptOutcome is returned unchanged from captureStill.
     */
    override suspend fun invoke(scope: CoroutineScope): FrontCameraCapture.AttemptOutcome =
        FrontCameraCapture.captureStill(
            cameraDevice = cameraDevice,
            session = session,
            imageReader = imageReader,
            handler = handler,
        )
}
