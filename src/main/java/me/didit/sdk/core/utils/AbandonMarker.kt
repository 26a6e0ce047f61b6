package me.didit.sdk.core.utils

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Cancellation handler for the camera-open wait: marks the attempt as abandoned
 * so a late callback knows nobody is waiting for it any more.
 */
internal class AbandonMarker(private val abandoned: AtomicBoolean) : (Throwable?) -> Unit {
    /**
     * Runs on cancellation for any cause; the flag is never cleared here.
     */
    override fun invoke(cause: Throwable?) {
        abandoned.set(true)
    }
}
