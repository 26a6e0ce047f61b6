package me.didit.sdk

/** The verification session as it stood when the flow ended. */
data class SessionData(
    val sessionId: String,
    val status: VerificationStatus,
)
