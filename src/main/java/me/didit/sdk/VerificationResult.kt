package me.didit.sdk

/** How a verification ended: completed, failed (with its error) or cancelled. */
sealed class VerificationResult {
    /**
     * Completed always carries a session; Failed and Cancelled may have none.
     */
    data class Completed(val session: SessionData) : VerificationResult()
    data class Failed(val error: VerificationError, val session: SessionData?) : VerificationResult()
    data class Cancelled(val session: SessionData?) : VerificationResult()
}
