package me.didit.sdk

/** Why a verification ended with [VerificationResult.Failed]. */
sealed class VerificationError(val message: String) {
    /** The server could not be reached or answered with an error. */
    class Network(message: String) : VerificationError(message)

    /** The session token is unknown to the server. */
    class SessionNotFound : VerificationError("Session not found.")

    /** The server asked for a step this SDK cannot show. */
    class UnsupportedStep(val step: String) : VerificationError("Step not available: $step")
}
