/*
 * Closed set of states for the wallet-ownership flow; only Method and Failed carry data: the
 * chosen proof method or a failure message.
 */
package me.didit.sdk.walletownership

internal sealed class WalletOwnershipState {
    data object Loading : WalletOwnershipState()
    data object Picker : WalletOwnershipState()
    data object NotFound : WalletOwnershipState()
    data object Expired : WalletOwnershipState()
    data class Method(val method: WalletProofMethod) : WalletOwnershipState()
    data object Completion : WalletOwnershipState()
    data class Failed(val message: String) : WalletOwnershipState()
}
