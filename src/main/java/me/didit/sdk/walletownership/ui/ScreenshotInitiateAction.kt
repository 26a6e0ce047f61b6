package me.didit.sdk.walletownership.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.didit.sdk.walletownership.WalletOwnershipController
import me.didit.sdk.walletownership.WalletProofInitiateResponse

/** Starts a screenshot proof: clears the failure flag, marks the proof as initiating and launches the initiate call. */
internal class ScreenshotInitiateAction(
  private val scope: CoroutineScope,
  private val failed: MutableState<Boolean>,
  private val initiating: MutableState<Boolean>,
  private val controller: WalletOwnershipController,
  private val proof: MutableState<WalletProofInitiateResponse?>,
) : () -> Unit {
  override fun invoke() {
    failed.value = false
    initiating.value = true
    // Both flags are set before launching, so the UI shows the initiating state at once and a
    // failure from an earlier attempt stops showing.
    scope.launch {
      initiateScreenshotProof(controller, proof, initiating, failed)
    }
  }
}
