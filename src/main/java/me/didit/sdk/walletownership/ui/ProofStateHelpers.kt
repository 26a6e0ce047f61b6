/*
 * Reads and writes Compose MutableState holders for the proof actions, so any write here
 * recomposes the screens that read those holders. The caller creates and owns every holder, and
 * these helpers never keep one. Both initiate functions hand their method to initiateProof. That
 * function asks WalletOwnershipApi for a proof with the controller's base URL and token and stores
 * the response in proof.
 */
package me.didit.sdk.walletownership.ui

import android.net.Uri
import androidx.compose.runtime.MutableState
import me.didit.sdk.walletownership.WalletOwnershipApi
import me.didit.sdk.walletownership.WalletOwnershipController
import me.didit.sdk.walletownership.WalletProofInitiateResponse
import me.didit.sdk.walletownership.WalletProofMethod

// State reads and writes of the satoshi-test and screenshot actions (*Action.kt, *Click.kt).

internal fun satoshiTestSetFailed(failed: MutableState<Boolean>, value: Boolean) { failed.value = value }

internal fun satoshiTestSetInitiating(initiating: MutableState<Boolean>, value: Boolean) { initiating.value = value }

internal fun satoshiTestSetSubmitting(submitting: MutableState<Boolean>, value: Boolean) { submitting.value = value }

internal fun satoshiTestSetError(error: MutableState<String?>, value: String?) { error.value = value }

internal fun satoshiTestSetTxid(txid: MutableState<String>, value: String) { txid.value = value }

internal fun satoshiTestTxid(txid: MutableState<String>): String = txid.value

internal fun satoshiTestGetProof(proof: MutableState<WalletProofInitiateResponse?>): WalletProofInitiateResponse? = proof.value

/** Starts a satoshi test; a failure sets [failed]. Both paths clear [initiating]. */
internal suspend fun satoshiTestInitiate(
    controller: WalletOwnershipController,
    proof: MutableState<WalletProofInitiateResponse?>,
    initiating: MutableState<Boolean>,
    failed: MutableState<Boolean>,
) = initiateProof(WalletProofMethod.SATOSHI_TEST, controller, proof, initiating, failed)

/** Starts a screenshot proof; a failure sets [failed]. Both paths clear [initiating]. */
internal suspend fun initiateScreenshotProof(
    controller: WalletOwnershipController,
    proof: MutableState<WalletProofInitiateResponse?>,
    initiating: MutableState<Boolean>,
    failed: MutableState<Boolean>,
) = initiateProof(WalletProofMethod.SCREENSHOT, controller, proof, initiating, failed)

/**
 * initiating is cleared on success and on failure alike, so a caller that set it to true before
 * the call is never left showing a spinner. On failure the exception is swallowed, proof keeps its
 * previous value, and only failed tells the caller.
 */
private suspend fun initiateProof(
    method: WalletProofMethod,
    controller: WalletOwnershipController,
    proof: MutableState<WalletProofInitiateResponse?>,
    initiating: MutableState<Boolean>,
    failed: MutableState<Boolean>,
) {
    try {
        // The response is stored before initiating turns false, so a screen that reacts to the
        // flag already sees the new proof.
        proof.value = WalletOwnershipApi.initiateProof(controller.baseUrl, controller.token, method)
        initiating.value = false
    } catch (e: Exception) {
        initiating.value = false
        failed.value = true
    }
}

/**
 * The screenshot getters and setters mirror the satoshi-test ones and take the same kinds of
 * holders.
 */
internal fun screenshotGetProof(proof: MutableState<WalletProofInitiateResponse?>): WalletProofInitiateResponse? = proof.value

internal fun screenshotGetPickedUri(pickedUri: MutableState<Uri?>): Uri? = pickedUri.value

internal fun screenshotSetSubmitting(submitting: MutableState<Boolean>, value: Boolean) { submitting.value = value }

internal fun screenshotSetError(error: MutableState<String?>, value: String?) { error.value = value }

internal fun screenshotSetSubmitted(submitted: MutableState<Boolean>, value: Boolean) { submitted.value = value }
