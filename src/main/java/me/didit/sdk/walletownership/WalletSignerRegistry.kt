package me.didit.sdk.walletownership

/**
 * Static registry the engine looks up the [WalletSigning] through.
 */
object WalletSignerRegistry {
    /** The signer the engine consults. Defaults to [NoopWalletSigner]; an integration
     *  sets this to its own [WalletSigning] implementation. */
    var provider: WalletSigning = NoopWalletSigner()

    /**
     * Wallets for the given chain's family ([WalletChainFamily]); empty when the
     * chain resolves to no family.
     */
    fun wallets(chain: String): List<DiscoveredWallet> {
        // An unresolved chain returns empty before the provider is consulted, so implementations
        // only ever receive resolved families.
        val family = WalletChainFamily.resolve(chain) ?: return emptyList()
        return provider.wallets(family)
    }
}
