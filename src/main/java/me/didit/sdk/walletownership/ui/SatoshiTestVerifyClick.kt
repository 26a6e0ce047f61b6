/*
 * Click handler that sends the entered transaction id for the current proof to
 * WalletOwnershipApi.verifyProof. It then either completes through the controller or shows an
 * error and refetches. It shares proof, txid, submitting and error state with the screen that
 * builds it.
 */
package me.didit.sdk.walletownership.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.didit.sdk.walletownership.WalletOwnershipApi
import me.didit.sdk.walletownership.WalletOwnershipController
import me.didit.sdk.walletownership.WalletProofInitiateResponse

/** Submit the trimmed txid for verification; on failure show an error and refetch the controller state. */
internal class SatoshiTestVerifyClick(
    private val scope: CoroutineScope,
    private val proof: MutableState<WalletProofInitiateResponse?>,
    private val submitting: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val controller: WalletOwnershipController,
    private val verifyFailedMsg: String,
    private val txid: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // With no proof yet, the click does nothing: no flag changes and no request is sent.
        val current = satoshiTestGetProof(proof) ?: return
        satoshiTestSetSubmitting(submitting, true); satoshiTestSetError(error, null)
        scope.launch {
            try {
                // The txid is trimmed here, at send time, so stray whitespace typed or pasted into
                // the field does not reach the server.
                val response = WalletOwnershipApi.verifyProof(
                    controller.baseUrl, controller.token, current.proofId,
                    mapOf("txid" to satoshiTestTxid(txid).trim()),
                )
                // Either a true isOwnershipVerified or a VERIFIED status counts as success. On
                // that path submitting is not reset, unlike on both failure paths. A rejected
                // response shows the server's detail when present.
                if (response.isOwnershipVerified == true || response.status == "VERIFIED") controller.markSuccess()
                else { satoshiTestSetError(error, response.detail ?: verifyFailedMsg); satoshiTestSetSubmitting(submitting, false); controller.refetch() }
            } catch (e: Exception) {
                // Any exception ends in the generic verifyFailedMsg, then the same reset and
                // refetch as a rejected response.
                satoshiTestSetError(error, verifyFailedMsg); satoshiTestSetSubmitting(submitting, false); controller.refetch()
            }
        }
    }
}
