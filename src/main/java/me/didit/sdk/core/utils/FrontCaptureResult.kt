package me.didit.sdk.core.utils

import android.graphics.Bitmap

/**
 * Complete result of an internal front-camera capture: the [bitmap] (or null),
 * the terminal [failure] (or null on success), how many [attempts] ran, and the
 * [elapsedMs] spent.
 */
internal data class FrontCaptureResult(
    val bitmap: Bitmap?,
    val failure: FrontCaptureFailure?,
    val attempts: Int,
    val elapsedMs: Long
) {
    /** True when a bitmap was produced by a RETRY (i.e. attempt 1 did not succeed). */
    val recoveredAfterRetry: Boolean get() = bitmap != null && attempts > 1
}
