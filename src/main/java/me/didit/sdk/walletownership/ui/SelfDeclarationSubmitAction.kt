/*
 * Click handler for the self-declaration proof. It sets Compose state flags, then, in the given
 * coroutine scope, asks the wallet ownership API to initiate the proof. If that succeeds it marks
 * the controller successful; if the call fails it shows the supplied error text.
 */
package me.didit.sdk.walletownership.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.didit.sdk.walletownership.WalletOwnershipApi
import me.didit.sdk.walletownership.WalletOwnershipController
import me.didit.sdk.walletownership.WalletProofMethod

/** Initiates the self-declaration proof and marks the controller as successful; on failure shows the error message. */
internal class SelfDeclarationSubmitAction(
  private val scope: CoroutineScope,
  private val submitting: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val controller: WalletOwnershipController,
  private val errorMsg: String,
) : () -> Unit {
  override fun invoke() {
    submitting.value = true
    error.value = null
    scope.launch {
      try {
        WalletOwnershipApi.initiateProof(controller.baseUrl, controller.token, WalletProofMethod.SELF_DECLARATION)
        controller.markSuccess()
      } catch (_: Exception) {
        error.value = errorMsg
        // Submitting is cleared only on failure, so after success it stays true.
        submitting.value = false
      }
    }
  }
}
