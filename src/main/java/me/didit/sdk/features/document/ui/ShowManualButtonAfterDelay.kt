/*
 * Waits the configured manual-button delay, then shows the manual capture button unless a capture
 * is running or an image is already held. For example, a delay of 2.5 waits 2500 ms.
 */
package me.didit.sdk.features.document.ui

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

import me.didit.sdk.core.ml.DocumentDetectionManager

internal suspend fun showManualButtonAfterDelay(
    detectionManager: DocumentDetectionManager,
    isCapturing: MutableState<Boolean>,
    capturedImage: MutableState<Bitmap?>,
    showManualButton: MutableState<Boolean>
)
{
    // The configured delay is in seconds
    delay((detectionManager.manualButtonDelay * 1000).toLong())
    // Both checks are made after the wait, not before it, so a capture that begins during the
    // delay keeps the button hidden.
    if (!isCapturing.value && capturedImage.value == null)
    {
        showManualButton.value = true
    }
}
