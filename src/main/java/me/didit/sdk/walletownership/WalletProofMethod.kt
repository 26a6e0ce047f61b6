/*
 * Lists the proof methods with their raw wire strings; fromRaw matches a raw value exactly and
 * returns null for null or unknown input.
 */
package me.didit.sdk.walletownership

internal enum class WalletProofMethod(val raw: String) {
    MESSAGE_SIGNING("MESSAGE_SIGNING"),
    SATOSHI_TEST("SATOSHI_TEST"),
    SCREENSHOT("SCREENSHOT"),
    SELF_DECLARATION("SELF_DECLARATION");

    companion object {
        fun fromRaw(value: String?): WalletProofMethod? =
            entries.firstOrNull { it.raw == value }
    }
}
