package me.didit.sdk.core.utils

/**
 * Decides when the front camera's callback looper may quit: not while a camera open request is
 * still pending (the platform may answer it, and the answer must be able to close the device),
 * unless the grace period after shutdown ran out. Each method returns whether the caller should
 * quit the looper now; that is true at most once. Called from the capture and the looper threads.
 */
internal class AbandonedCallbackGate {
    private var pendingOpens = 0
    private var shutdownRequested = false
    private var quit = false

    /** An open request was submitted. */
    @Synchronized
    fun onOpenSubmitted(): Boolean {
        pendingOpens++
        return false
    }

    /** An open request was answered (or failed at once). */
    @Synchronized
    fun onOpenSettled(): Boolean {
        if (pendingOpens > 0) pendingOpens--
        return quitIf(shutdownRequested && pendingOpens == 0)
    }

    /** The capture is over. */
    @Synchronized
    fun onShutdownRequested(): Boolean {
        shutdownRequested = true
        return quitIf(pendingOpens == 0)
    }

    /** The grace period for abandoned requests ran out: quit whatever is still pending. */
    @Synchronized
    fun onGraceExpired(): Boolean = quitIf(true)

    private fun quitIf(condition: Boolean): Boolean {
        if (!condition || quit) return false
        quit = true
        return true
    }
}
