/*
 * Adapts FrontCameraCapture.openCamera into a suspend function of a CoroutineScope, binding the
 * camera manager, camera id and callback thread at construction.
 */
package me.didit.sdk.core.utils

import android.hardware.camera2.CameraManager
import kotlinx.coroutines.CoroutineScope

internal class OpenOutcomeLambda(
    private val cameraManager: CameraManager,
    private val cameraId: String,
    private val callbackThread: FrontCameraCapture.CameraCallbackThread,
) : suspend (CoroutineScope) -> FrontCameraCapture.OpenOutcome {
    /**
     * The scope argument is not used; the OpenOutcome comes straight from openCamera.
     */
    override suspend fun invoke(scope: CoroutineScope): FrontCameraCapture.OpenOutcome =
        FrontCameraCapture.openCamera(cameraManager, cameraId, callbackThread)
}
