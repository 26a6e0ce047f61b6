package me.didit.sdk.walletownership

/**
 * A wallet available for one chain family. `sign` runs the signing request
 * through this wallet and returns the resulting signature.
 */
class DiscoveredWallet(
    val id: String,
    val name: String,
    val icon: Int,
    val sign: suspend (
        message: String,
        address: String,
    ) -> String,
)
