/*
 * Click handler that clears the failure flag, raises the initiating flag, then starts proof
 * initiation on the given coroutine scope.
 */
package me.didit.sdk.walletownership.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.didit.sdk.walletownership.WalletOwnershipController
import me.didit.sdk.walletownership.WalletProofInitiateResponse

internal class SatoshiTestInitiateClick(
    private val scope: CoroutineScope,
    private val failed: MutableState<Boolean>,
    private val initiating: MutableState<Boolean>,
    private val controller: WalletOwnershipController,
    private val proof: MutableState<WalletProofInitiateResponse?>,
) : () -> Unit {
    override fun invoke() {
        satoshiTestSetFailed(failed, false)
        satoshiTestSetInitiating(initiating, true)
        // Both flags change before the launch, so the screen can show the initiating state even
        // before the coroutine runs; satoshiTestInitiate gets the same flags and proof state.
        scope.launch { satoshiTestInitiate(controller, proof, initiating, failed) }
    }
}
