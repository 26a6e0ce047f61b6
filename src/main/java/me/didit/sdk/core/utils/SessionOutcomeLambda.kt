/*
 * Adapts FrontCameraCapture.createSession into a suspend function of a CoroutineScope that yields
 * a SessionOutcome, binding device, preview surface, ImageReader and callback thread at
 * construction.
 */
package me.didit.sdk.core.utils

import android.hardware.camera2.CameraDevice
import android.media.ImageReader
import android.view.Surface
import kotlinx.coroutines.CoroutineScope

internal class SessionOutcomeLambda(
    private val cameraDevice: CameraDevice,
    private val previewSurface: Surface,
    private val imageReader: ImageReader,
    private val callbackThread: FrontCameraCapture.CameraCallbackThread,
) : suspend (CoroutineScope) -> FrontCameraCapture.SessionOutcome {
    override suspend fun invoke(scope: CoroutineScope): FrontCameraCapture.SessionOutcome {
        // The ImageReader's own surface is handed over as readerSurface, alongside the preview
        // surface.
        val session = FrontCameraCapture.createSession(
            cameraDevice = cameraDevice,
            previewSurface = previewSurface,
            readerSurface = imageReader.surface,
            callbackThread = callbackThread,
        )
        // Whatever createSession returns is paired with SESSION_CONFIGURE_FAILED as the outcome's
        // failure code; the scope argument is not used.
        return FrontCameraCapture.SessionOutcome(session, FrontCaptureFailure.SESSION_CONFIGURE_FAILED)
    }
}
