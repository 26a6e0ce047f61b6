package me.didit.sdk.core.utils

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Cancellation handler for [FrontCameraCapture.createSession]. When the
 * waiting coroutine is cancelled, `abandoned` is set to mark the
 * session request as abandoned.
 */
internal class CreateSessionCancelHandler(
    private val abandoned: AtomicBoolean,
) : (Throwable?) -> Unit {
    @Suppress("UNUSED_PARAMETER")
    override fun invoke(throwable: Throwable?) {
        // The throwable is ignored, so any invocation marks the request abandoned.
        abandoned.set(true)
    }
}
