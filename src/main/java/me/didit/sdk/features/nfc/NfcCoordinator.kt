package me.didit.sdk.features.nfc

import android.util.Log
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.nfc.models.NfcError
import me.didit.sdk.features.nfc.models.NfcReadResult
import me.didit.sdk.models.NextStepResponse

/**
 * The NFC step: what [nfcManager] read is sent to the server, whose reply moves the flow on
 * ([onAdvanced]); cancelling the scan leaves the verification ([onCancelled]).
 */
class NfcCoordinator internal constructor(
    val nfcManager: NfcManager,
    private val onAdvanced: (NextStepResponse) -> Unit,
    private val onCancelled: () -> Unit,
) {
    private var handledError: NfcError? = null

    suspend fun handleReadSuccess(result: NfcReadResult) {
        val response = try {
            val token = DiditSdk.getSessionToken() ?: throw Exception("No session token")
            NfcApiClient.uploadNfc(token, result, DiditSdk.getApplicationContext())
        } catch (e: Exception) {
            handleReadError(NfcError.UploadFailed(e.message ?: "Upload failed"))
            return
        }
        onAdvanced(response)
    }

    /** Stops the reading with [error]; the same error reported again is handled once. */
    fun handleReadError(error: NfcError) {
        if (error == handledError) return
        handledError = error
        nfcManager.stop(error)
        if (error is NfcError.SessionCancelled) {
            onCancelled()
        } else if (SdkLogger.isEnabled) {
            Log.e("DiditSDK", "[NfcCoordinator] Chip reading failed: $error")
        }
    }
}
