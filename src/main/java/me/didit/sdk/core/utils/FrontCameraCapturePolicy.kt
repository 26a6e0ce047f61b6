package me.didit.sdk.core.utils

/**
 * Pure, Android-free orchestration policy for the bounded front-camera capture
 * retry. This object encodes the retry DECISIONS; [FrontCameraCapture] applies
 * them, so the decisions can be tested without the Camera2 callbacks.
 *
 * 1. Explicit wall-clock ceiling ([TOTAL_BUDGET_MS]) across all attempts and stages.
 * 2. Bounded attempt count ([MAX_ATTEMPTS]) and no retry without meaningful
 *    remaining budget.
 * 3. Never retry permission absence or an unusable device (no front camera, no
 *    JPEG size, service unavailable) — those are terminal for the device; retrying
 *    them only burns the budget.
 */
internal object FrontCameraCapturePolicy {

    /** Total front-camera budget across all attempts. */
    const val TOTAL_BUDGET_MS = 8_000L

    /** Per-stage budget for device open; clamped to the remaining total budget. */
    const val OPEN_TIMEOUT_MS = 3_000L

    /** Per-stage budget for capture-session configuration; clamped to remaining budget. */
    const val SESSION_CONFIGURE_TIMEOUT_MS = 3_000L

    /** Per-stage budget for the still capture; clamped to remaining budget. */
    const val CAPTURE_TIMEOUT_MS = 3_000L

    /** Grace period allowed for callbacks of an abandoned (timed-out) attempt. */
    const val ABANDONED_CALLBACK_GRACE_MS = 5_000L

    /**
     * Backoff before RE-issue, indexed by retry number: 1st retry waits 250 ms,
     * every later retry waits 750 ms.
     */
    private val BACKOFF_MS = longArrayOf(250L, 750L)

    /** Maximum total attempts: the initial attempt plus up to 2 retries. */
    const val MAX_ATTEMPTS = 3

    /**
     * A retry is only issued when at least this much budget remains — no retry
     * with a budget too small for a meaningful stage.
     */
    const val MIN_REMAINING_BUDGET_FOR_RETRY_MS = 1_500L

    /**
     * Whether [failure] is a transient condition worth retrying against the camera
     * HAL. FALSE for missing permission and permanent device-unusability (terminal —
     * won't recover in budget); true for the open, session, capture, timeout and
     * exception failures.
     */
    fun isRetryable(failure: FrontCaptureFailure): Boolean = when (failure) {
        // Permission and service absence are terminal: retrying cannot change them within the
        // budget and only spends it.
        FrontCaptureFailure.NO_CAMERA_PERMISSION,
        FrontCaptureFailure.CAMERA_SERVICE_UNAVAILABLE -> false
        FrontCaptureFailure.NO_FRONT_CAMERA,
        FrontCaptureFailure.NO_JPEG_OUTPUT_SIZE -> false // terminal for this device
        // Enumeration failure stays retryable because a front lens may be hidden behind unreadable
        // characteristics, unlike the terminal NO_FRONT_CAMERA.
        FrontCaptureFailure.CAMERA_ENUMERATION_FAILED,
        FrontCaptureFailure.CAMERA_OPEN_DISCONNECTED,
        FrontCaptureFailure.CAMERA_OPEN_ERROR,
        FrontCaptureFailure.CAMERA_OPEN_TIMEOUT,
        FrontCaptureFailure.SESSION_CONFIGURE_FAILED,
        FrontCaptureFailure.SESSION_CONFIGURE_TIMEOUT,
        FrontCaptureFailure.CAPTURE_FAILED,
        FrontCaptureFailure.CAPTURE_TIMEOUT,
        FrontCaptureFailure.NO_IMAGE_DELIVERED,
        FrontCaptureFailure.IMAGE_DECODE_FAILED,
        FrontCaptureFailure.CAMERA_ACCESS_EXCEPTION,
        FrontCaptureFailure.UNEXPECTED_EXCEPTION -> true
    }

    /**
     * Whether another attempt may be issued, given how many attempts have already
     * run and how much of the total budget is gone. Guarantees: bounded attempt
     * count (<= MAX_ATTEMPTS) and no retry without meaningful remaining budget, so
     * the caller's total stays under [TOTAL_BUDGET_MS].
     */
    fun shouldRetry(
        failure: FrontCaptureFailure,
        attemptsMade: Int,
        elapsedMs: Long
    ): Boolean {
        // A terminal failure stops here regardless of attempt count or remaining budget.
        if (!isRetryable(failure)) return false
        // attemptsMade counts finished attempts, so with MAX_ATTEMPTS 3 the third failure ends the
        // run.
        if (attemptsMade >= MAX_ATTEMPTS) return false
        // Inclusive bound: elapsed 6_500 leaves exactly 1_500 and retries; elapsed 6_600 leaves
        // 1_400 and stops.
        return remainingBudgetMs(elapsedMs) >= MIN_REMAINING_BUDGET_FOR_RETRY_MS
    }

    /** Backoff before re-issuing after [attemptsMade] attempts (1st retry -> idx 0). */
    fun retryDelayMs(attemptsMade: Int): Long {
        // attemptsMade 1 gives index 0 and 250 ms; 2 gives 750 ms; zero or negative counts coerce
        // to index 0.
        val retryIndex = (attemptsMade - 1).coerceAtLeast(0)
        // Indices past the table reuse the last entry, so 3 or more attempts also wait 750 ms.
        return if (retryIndex in BACKOFF_MS.indices) BACKOFF_MS[retryIndex] else BACKOFF_MS.last()
    }

    /** Wall-clock budget left under [TOTAL_BUDGET_MS], never negative. */
    fun remainingBudgetMs(elapsedMs: Long): Long =
        (TOTAL_BUDGET_MS - elapsedMs).coerceAtLeast(0L)

    /**
     * A stage's effective timeout: its own [stageBudgetMs], clamped to what is
     * left of the total budget — the mechanism that keeps the whole operation
     * under [TOTAL_BUDGET_MS] regardless of accumulated stage times.
     */
    fun stageTimeoutMs(stageBudgetMs: Long, elapsedMs: Long): Long =
        minOf(stageBudgetMs, remainingBudgetMs(elapsedMs))

    /**
     * Failure for a lens scan that found no usable front camera. If some camera's
     * characteristics were unreadable, a front lens may be hidden behind it: the
     * truthful verdict is enumeration FAILED (retryable), not NO_FRONT_CAMERA
     * (terminal). A fully readable scan is the definitive absence.
     */
    fun emptyLensScanFailure(someCharacteristicsUnreadable: Boolean): FrontCaptureFailure =
        if (someCharacteristicsUnreadable)
            FrontCaptureFailure.CAMERA_ENUMERATION_FAILED
        else
            FrontCaptureFailure.NO_FRONT_CAMERA
}
