package me.didit.sdk.walletownership

/**
 * [WalletSigning] that offers no wallets for any chain family.
 */
class NoopWalletSigner : WalletSigning {
    /**
     * Every chain family gets an empty list, so no wallet is offered.
     */
    override fun wallets(family: WalletChainFamily): List<DiscoveredWallet> = emptyList()
}
