/*
 * Pins the numbers of FrontCameraCapturePolicy: which failures retry, the attempt and time limits,
 * the back-off delays, and how stage timeouts shrink to fit the remaining capture budget.
 */
package me.didit.sdk.core.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FrontCameraCapturePolicyTest {
    private val policy = FrontCameraCapturePolicy

    @Test
    fun retriesTransientFailuresWithinAttemptsAndBudget() {
        // Only CAPTURE_TIMEOUT retries. After two attempts it still retries at 6 500 ms elapsed
        // but not at 6 600 ms, and a third attempt never retries. Permission and missing-lens
        // failures never retry.
        assertTrue(policy.shouldRetry(FrontCaptureFailure.CAPTURE_TIMEOUT, attemptsMade = 1, elapsedMs = 1_000))
        assertTrue(policy.shouldRetry(FrontCaptureFailure.CAPTURE_TIMEOUT, attemptsMade = 2, elapsedMs = 6_500))
        assertFalse(policy.shouldRetry(FrontCaptureFailure.CAPTURE_TIMEOUT, attemptsMade = 2, elapsedMs = 6_600))
        assertFalse(policy.shouldRetry(FrontCaptureFailure.CAPTURE_TIMEOUT, attemptsMade = 3, elapsedMs = 0))
        assertFalse(policy.shouldRetry(FrontCaptureFailure.NO_CAMERA_PERMISSION, attemptsMade = 1, elapsedMs = 0))
        assertFalse(policy.shouldRetry(FrontCaptureFailure.NO_FRONT_CAMERA, attemptsMade = 1, elapsedMs = 0))
    }

    @Test
    fun backOffAndStageTimeoutsStayInsideTheBudget() {
        // The delay is 250 ms after the first attempt and 750 ms from the second on. A 3 000 ms
        // stage keeps its full timeout at 1 000 ms elapsed but gets only 500 ms at 7 500 ms, which
        // puts the budget at 8 000 ms. At 9 000 ms the remaining budget is clamped to 0.
        assertEquals(250L, policy.retryDelayMs(1))
        assertEquals(750L, policy.retryDelayMs(2))
        assertEquals(750L, policy.retryDelayMs(5))
        assertEquals(3_000L, policy.stageTimeoutMs(3_000, elapsedMs = 1_000))
        assertEquals(500L, policy.stageTimeoutMs(3_000, elapsedMs = 7_500))
        assertEquals(0L, policy.remainingBudgetMs(9_000))
        // An empty lens scan counts as an enumeration failure when the flag is true and as no
        // front camera otherwise.
        assertEquals(FrontCaptureFailure.CAMERA_ENUMERATION_FAILED, policy.emptyLensScanFailure(true))
        assertEquals(FrontCaptureFailure.NO_FRONT_CAMERA, policy.emptyLensScanFailure(false))
    }
}
