package me.didit.sdk.core.utils

import android.content.Context
import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Captures a single frame from the device's front camera via the
 * [Camera2 API](https://developer.android.com/reference/android/hardware/camera2/package-summary),
 * retrying failed attempts for as long as [FrontCameraCapturePolicy] allows.
 *
 * Returns a [FrontCaptureResult] containing either a captured
 * [Bitmap] or a typed [FrontCaptureFailure], together with the number of
 * attempts made and the elapsed time. Anything thrown by an attempt is
 * mapped to a [FrontCaptureFailure].
 */
internal class FrontCaptureResultLambda(
    private val context: Context,
) : suspend (CoroutineScope) -> FrontCaptureResult {
    override suspend fun invoke(scope: CoroutineScope): FrontCaptureResult {
        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[FrontCameraCapture] capture() entered")
        // Uptime is monotonic, so wall-clock changes cannot skew elapsed time. Taken once, so
        // every attempt and the retry policy see time since the first attempt.
        val startUptime = SystemClock.uptimeMillis()

        // One callback thread serves every attempt and is shut down only in the finally block.
        val callbackThread = FrontCameraCapture.CameraCallbackThread()
        try {
            var attempt = 0
            while (true) {
                attempt += 1

                // Any throwable from an attempt becomes a classified failure, so the retry policy
                // decides what happens next.
                val attemptOutcome = try {
                    FrontCameraCapture.attempt(context, startUptime, callbackThread)
                } catch (error: Throwable) {
                    if (SdkLogger.isEnabled) {
                        Log.e("DiditSDK", "[FrontCameraCapture] Attempt $attempt threw: ${error.message}")
                    }
                    FrontCameraCapture.AttemptOutcome(
                        bitmap = null,
                        failure = FrontCameraCapture.classify(error),
                    )
                }

                // Success path.
                attemptOutcome.bitmap?.let { bitmap ->
                    val elapsedMs = elapsedSince(startUptime)
                    if (SdkLogger.isEnabled) {
                        Log.i("DiditSDK", "[FrontCameraCapture] Captured on attempt $attempt after ${elapsedMs}ms")
                    }
                    return FrontCaptureResult(
                        bitmap = bitmap,
                        failure = null,
                        attempts = attempt,
                        elapsedMs = elapsedMs,
                    )
                }

                // Failure path — decide whether to retry.
                val failure = attemptOutcome.failure ?: FrontCaptureFailure.UNEXPECTED_EXCEPTION
                // Measured after the failure, so time spent in the failed attempt counts toward
                // the policy's limit.
                val elapsedMs = elapsedSince(startUptime)

                // attempt starts at 1, so the first call passes attemptsMade 1.
                if (FrontCameraCapturePolicy.shouldRetry(
                        failure = failure,
                        attemptsMade = attempt,
                        elapsedMs = elapsedMs,
                    )
                ) {
                    // The delay is chosen by attempt number. It is not applied after the final
                    // attempt, because giving up returns at once.
                    val delayMs = FrontCameraCapturePolicy.retryDelayMs(attempt)
                    if (SdkLogger.isEnabled) {
                        Log.w(
                            "DiditSDK",
                            "[FrontCameraCapture] Attempt $attempt failed (${failure.wireValue}); " +
                                "retrying in ${delayMs}ms",
                        )
                    }
                    // Coroutine-friendly backoff (cancels cleanly if scope cancels).
                    delay(delayMs)
                } else {
                    if (SdkLogger.isEnabled) {
                        Log.e(
                            "DiditSDK",
                            "[FrontCameraCapture] Gave up after $attempt attempt(s) in ${elapsedMs}ms: " +
                                failure.wireValue,
                        )
                    }
                    // Only the last failure is reported; earlier ones appear only in the logs.
                    return FrontCaptureResult(
                        bitmap = null,
                        failure = failure,
                        attempts = attempt,
                        elapsedMs = elapsedMs,
                    )
                }
            }
        } finally {
            // Runs on success, on giving up, and when the coroutine is cancelled during the
            // backoff delay.
            callbackThread.shutdown()
        }
    }

    /**
     * For example, a start of 1000 and a current uptime of 1450 give 450 ms.
     */
    private fun elapsedSince(startUptime: Long): Long =
        SystemClock.uptimeMillis() - startUptime
}
