/*
 * Runs the wallet ownership screen's flow. `load` fetches the verification context, applies its
 * white-label theme and picks the first state: `Completion`, the single allowed method, or the
 * picker. `refetch` repeats the fetch but changes state only on completion, expiry or not-found.
 * The submit and verify calls suspend and throw on failure, so the caller shows the error, and on
 * success they set `Completion`. `state` and `context` are Compose state written on the main
 * dispatcher, and `finish` reports the outcome through `onFinish` at most once.
 */
package me.didit.sdk.walletownership

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.didit.sdk.models.session.WhiteLabelConfig
import me.didit.sdk.ui.theme.ThemeManager

internal class WalletOwnershipController(
    val token: String,
    val baseUrl: String,
    private val onFinish: (Boolean) -> Unit,
) {
    /**
     * The supervisor job keeps one failed launch from cancelling the others, and the main
     * dispatcher keeps Compose state writes from `reload` on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    var state by mutableStateOf<WalletOwnershipState>(WalletOwnershipState.Loading); private set
    var context by mutableStateOf<WalletOwnershipContext?>(null); private set
    private var didFinish = false

    /**
     * Non-null only when exactly one method is allowed; null before the context loads or when the
     * list is null, empty or has several entries.
     */
    val singleMethod: WalletProofMethod?
        get() = context?.allowedMethods?.singleOrNull()

    fun load() {
        scope.launch { reload(initial = true) }
    }

    fun refetch() {
        scope.launch { reload(initial = false) }
    }

    /**
     * For example, an initial load allowing only one method goes to `Method` of it, while four
     * methods give `Picker`. A refetch of a context that is not completed leaves `state` as it
     * was.
     */
    private suspend fun reload(initial: Boolean) {
        try {
            val ctx = WalletOwnershipApi.context(baseUrl, token)
            context = ctx
            // Runs on every fetch, so a refetch reapplies the theme too.
            ctx.customization?.let { WhiteLabelConfig.from(it) }?.let { ThemeManager.applyWhiteLabel(it) }
            when {
                ctx.isCompleted -> state = WalletOwnershipState.Completion
                // A refetch keeps the current state unless the verification is completed.
                initial -> {
                    state = singleMethod?.let { WalletOwnershipState.Method(it) }
                        ?: WalletOwnershipState.Picker
                }
            }
        } catch (error: WalletOwnershipException.Expired) {
            // Expiry and not-found replace the state even on a refetch, unlike other errors.
            state = WalletOwnershipState.Expired
        } catch (error: WalletOwnershipException.NotFound) {
            state = WalletOwnershipState.NotFound
        } catch (error: Exception) {
            // Other errors on refetch are non-fatal.
            if (initial) {
                state = WalletOwnershipState.Failed(error.message ?: "Error")
            }
        }
    }

    fun selectMethod(method: WalletProofMethod) {
        state = WalletOwnershipState.Method(method)
    }

    fun clearMethod() {
        // With one allowed method there is no picker to return to, so the state stays on that
        // method.
        if (singleMethod == null) state = WalletOwnershipState.Picker
    }

    /** Records the self-declaration (initiating its proof is the declaration); throws on failure. */
    suspend fun submitSelfDeclaration() {
        WalletOwnershipApi.initiateProof(baseUrl, token, WalletProofMethod.SELF_DECLARATION)
        markSuccess()
    }

    /** Uploads the image at [uri] as the screenshot of [proof]; throws on failure. */
    suspend fun submitScreenshot(context: Context, proof: WalletProofInitiateResponse, uri: Uri) {
        // The stream is read on the IO dispatcher; a null stream becomes the "no bytes" error.
        val bytes = withContext(Dispatchers.IO) {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } ?: throw IllegalStateException("no bytes")
        // Unlike the other submit calls, this does not call `markSuccess`, so the state is left to
        // the caller.
        WalletOwnershipApi.verifyScreenshot(baseUrl, token, proof.proofId, bytes, "wallet.jpg")
    }

    /**
     * Verifies the satoshi test of [proof] by its transaction [txid]. Not verified: refetches and
     * throws with the server's detail.
     */
    suspend fun verifySatoshiTest(proof: WalletProofInitiateResponse, txid: String) {
        val result = try {
            WalletOwnershipApi.verifyProof(baseUrl, token, proof.proofId, mapOf("txid" to txid))
        } catch (e: Exception) {
            // `refetch` only launches in the scope, so the rethrow happens before the new context
            // arrives.
            refetch()
            throw e
        }
        // Either flag counts as success; a null `isOwnershipVerified` is treated as false.
        if (result.isOwnershipVerified == true || result.status == "VERIFIED") {
            markSuccess()
        } else {
            refetch()
            throw IllegalStateException(result.detail ?: "Transaction not verified")
        }
    }

    /** Cancels the loads and refetches still in flight; the screen calls it when it goes. */
    fun cancel() = scope.cancel()

    fun markSuccess() {
        state = WalletOwnershipState.Completion
    }

    fun finish(success: Boolean) {
        // The flag makes repeated calls from different paths report only the first result.
        if (didFinish) return
        didFinish = true
        onFinish(success)
    }
}
