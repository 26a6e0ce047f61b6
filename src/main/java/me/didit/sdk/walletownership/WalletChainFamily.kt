package me.didit.sdk.walletownership

/**
 * The cryptographic scheme a wallet uses to sign an ownership-verification
 * challenge.
 */
enum class WalletChainFamily {
    /**
     * EVM covers every EVM-compatible chain accepted by resolve, since they share one signing
     * scheme.
     */
    EVM,
    SOLANA,
    BITCOIN,
    TRON;

    /**
     * resolve trims and lowercases first, so " Polygon " maps to EVM; unknown names give null, not
     * an exception.
     */
    companion object {
        /**
         * Maps a chain identifier from the session config to a signing-scheme
         * family. Returns null for unsupported chains.
         */
        fun resolve(chain: String): WalletChainFamily? =
            when (chain.trim().lowercase()) {
                "ethereum", "eth",
                "polygon", "matic",
                "bnb", "bsc", "binance-smart-chain",
                "arbitrum",
                "optimism",
                "base",
                "avalanche",
                -> EVM

                "solana", "sol" -> SOLANA

                "bitcoin", "btc" -> BITCOIN

                "tron", "trx" -> TRON

                else -> null
            }
    }
}
