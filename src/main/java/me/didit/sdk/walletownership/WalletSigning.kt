package me.didit.sdk.walletownership

/**
 * A source of wallets that can sign an ownership challenge, looked up through
 * [WalletSignerRegistry].
 */
interface WalletSigning {
    /** The wallets offered for [family]; empty when none can sign for it. */
    fun wallets(family: WalletChainFamily): List<DiscoveredWallet>
}
