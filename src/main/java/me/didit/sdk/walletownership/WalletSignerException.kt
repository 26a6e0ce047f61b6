package me.didit.sdk.walletownership

/**
 * Thrown by a [WalletSigning] on a signing failure; [kind] carries the reason.
 */
class WalletSignerException(val kind: Kind) : Exception(kind.name) {
    /**
     * The exception message is just the kind's name, so callers branch on kind rather than
     * message.
     */
    enum class Kind {
        /** The connected account does not match the requested address. */
        WRONG_ACCOUNT,
        /** The wallet is not reachable / available. */
        UNAVAILABLE,
        /** The signing attempt failed for another reason. */
        FAILED,
    }
}
