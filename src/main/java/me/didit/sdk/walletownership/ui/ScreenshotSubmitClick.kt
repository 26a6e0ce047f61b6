/*
 * Click handler that uploads the user's picked image as screenshot evidence for the current wallet
 * proof. It reads the image bytes through the content resolver on the IO dispatcher and sends them
 * with WalletOwnershipApi.verifyScreenshot. It records the outcome in the shared submitted,
 * submitting and error states.
 */
package me.didit.sdk.walletownership.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.didit.sdk.walletownership.WalletOwnershipApi
import me.didit.sdk.walletownership.WalletOwnershipController
import me.didit.sdk.walletownership.WalletProofInitiateResponse

/** Read the picked image bytes on IO and upload them as the wallet screenshot. */
internal class ScreenshotSubmitClick(
    private val scope: CoroutineScope,
    private val proof: MutableState<WalletProofInitiateResponse?>,
    private val pickedUri: MutableState<Uri?>,
    private val submitting: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val controller: WalletOwnershipController,
    private val errorMsg: String,
    private val context: Context,
    private val submitted: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Both a proof and a picked uri are needed; if either is null, the click is ignored before
        // any flag changes.
        val currentProof = screenshotGetProof(proof) ?: return
        val uri = screenshotGetPickedUri(pickedUri) ?: return
        screenshotSetSubmitting(submitting, true); screenshotSetError(error, null)
        scope.launch {
            try {
                // If openInputStream returns null, the block yields null and the elvis throw sends
                // that case to the catch, so the user sees errorMsg.
                val bytes = withContext(Dispatchers.IO) {
                    context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                } ?: throw IllegalStateException("no bytes")
                // The upload name is always wallet.jpg, whatever the picked image's actual format.
                WalletOwnershipApi.verifyScreenshot(
                    controller.baseUrl, controller.token,
                    currentProof.proofId, bytes, "wallet.jpg",
                )
                // Success is recorded only in the local submitted flag; no controller call is made
                // here, unlike the txid path. On failure, submitted stays false.
                screenshotSetSubmitted(submitted, true)
                screenshotSetSubmitting(submitting, false)
            } catch (e: Exception) { screenshotSetError(error, errorMsg); screenshotSetSubmitting(submitting, false) }
        }
    }
}
