package me.didit.sdk.features.document.camera

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.delay
import me.didit.sdk.core.utils.SdkLogger

internal const val CAMERA_INIT_TIMEOUT_MS = 3_000L
internal const val CAMERA_RESTART_DELAY_MS = 300L
internal const val MAX_CAMERA_RECOVERY_ATTEMPTS = 3

/**
 * Detects when the camera fails to deliver preview frames soon after initialization.
 *
 * If no first frame arrives within [CAMERA_INIT_TIMEOUT_MS], the preview is torn down
 * via [onTearDownPreview] and restarted via [onRestartPreview] after [CAMERA_RESTART_DELAY_MS],
 * up to [MAX_CAMERA_RECOVERY_ATTEMPTS] times. [onStallUnrecovered] is called when the last
 * attempt is reached, and [onRecoveredAfterStall] once frames arrive after at least one attempt.
 *
 * @param isArmed When `false`, no stall watch is started.
 * @param isFirstFrameReceived State flipped to `true` when the preview stream begins.
 * @param restartKey A new value restarts the stall watch.
 * @param resetKey A new value resets the attempt counter and the recovery report.
 * @param logTag Tag prefixed to log lines.
 */
@Composable
internal fun CameraStallRecovery(
    isArmed: Boolean,
    isFirstFrameReceived: State<Boolean>,
    restartKey: Any?,
    resetKey: Any?,
    logTag: String,
    onTearDownPreview: () -> Unit,
    onRestartPreview: () -> Unit,
    onStallUnrecovered: (attempts: Int) -> Unit,
    onRecoveredAfterStall: (attempts: Int) -> Unit,
) {
    // Keyed only on resetKey, so attempts keep adding up across restartKey changes and the cap
    // applies per reset, not per watch.
    val stallAttempts = remember(resetKey) { mutableIntStateOf(0) }
    val stallRecovered = remember(resetKey) { mutableStateOf(false) }

    LaunchedEffect(isArmed, restartKey, resetKey) {
        if (!isArmed) return@LaunchedEffect
        if (stallAttempts.intValue >= MAX_CAMERA_RECOVERY_ATTEMPTS) return@LaunchedEffect

        delay(CAMERA_INIT_TIMEOUT_MS)
        while (!isFirstFrameReceived.value) {
            stallAttempts.intValue += 1
            if (SdkLogger.isEnabled) {
                Log.w(
                    "DiditSDK",
                    "[$logTag] Camera stuck - attempting recovery (${stallAttempts.intValue}/$MAX_CAMERA_RECOVERY_ATTEMPTS)",
                )
            }
            // Report once when the final recovery attempt is reached.
            if (stallAttempts.intValue == MAX_CAMERA_RECOVERY_ATTEMPTS) {
                // This fires before the final restart, so frames may still arrive afterwards and
                // also trigger onRecoveredAfterStall with 3.
                onStallUnrecovered(stallAttempts.intValue)
            }
            onTearDownPreview()
            delay(CAMERA_RESTART_DELAY_MS)
            onRestartPreview()
            // The last attempt still restarts the preview but starts no further watch. Worst case
            // is 3000 + 3 × (300 + 3000) − 3000 = 9900 ms before giving up.
            if (stallAttempts.intValue >= MAX_CAMERA_RECOVERY_ATTEMPTS) break
            delay(CAMERA_INIT_TIMEOUT_MS)
        }
    }

    LaunchedEffect(isFirstFrameReceived.value, resetKey) {
        // stallRecovered limits the recovery report to once per resetKey. A first frame with zero
        // attempts is never reported.
        if (isFirstFrameReceived.value && stallAttempts.intValue != 0 && !stallRecovered.value) {
            stallRecovered.value = true
            onRecoveredAfterStall(stallAttempts.intValue)
        }
    }
}
