package me.didit.sdk

// WHY: Result types for SDK return values.
// WHAT: Completed, Failed (with error) or Cancelled.
sealed class VerificationResult {
    /**
     * Completed always carries a session; Failed and Cancelled may have none.
     */
    data class Completed(val session: SessionData) : VerificationResult()
    data class Failed(val error: VerificationError, val session: SessionData?) : VerificationResult()
    data class Cancelled(val session: SessionData?) : VerificationResult()
}
