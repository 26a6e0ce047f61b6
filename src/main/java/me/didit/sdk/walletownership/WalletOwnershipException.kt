/*
 * Typed API errors: the controller maps `NotFound` and `Expired` to matching states, and `Network`
 * falls to its generic failure handling.
 */
package me.didit.sdk.walletownership

sealed class WalletOwnershipException(message: String) : Exception(message) {
    class NotFound : WalletOwnershipException("Verification not found.")
    class Expired : WalletOwnershipException("This verification link has expired.")
    class Network(message: String) : WalletOwnershipException(message)
}
