/*
 * Starts video segment recording half a second after it is scheduled, if the camera is ready by
 * then.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.delay

import me.didit.sdk.core.ml.VideoSegmentRecorder

internal suspend fun startVideoAfterDelay(
    videoRecorder: VideoSegmentRecorder,
    isCameraReady: State<Boolean>,
    isCapturing: MutableState<Boolean>
) {
    delay(500)
    // Both flags are read after the 500 ms wait, so recording starts only if the camera became
    // ready and no capture began in the meantime.
    if (isCameraReady.value && !isCapturing.value) {
        videoRecorder.start()
    }
}
