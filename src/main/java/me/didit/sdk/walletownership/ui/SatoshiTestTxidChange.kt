/*
 * Text-change callback that stores each new txid value in the shared txid state.
 */
package me.didit.sdk.walletownership.ui

import androidx.compose.runtime.MutableState

internal class SatoshiTestTxidChange(private val txid: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) { satoshiTestSetTxid(txid, value) }
}
