package me.didit.sdk.features.idmethods

/** What the server asks for after an ID lookup. */
enum class LookupNextAction {
    RETRY,
    COMPLETE,
    DECLINE,
}

/** How the registry answered an ID lookup. */
enum class LookupOutcome {
    MATCH,
    NO_MATCH,
    PROVIDER_ERROR,
}

/** What the server asks for after a wallet sign-in. */
enum class WalletNextAction {
    COMPLETE,
    DECLINE,
    WAIT,
    FALLBACK_TO_DOCUMENT,
}
