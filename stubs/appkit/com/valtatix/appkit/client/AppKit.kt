// Stand-in for the wallet-connection kit's client (com.valtatix.appkit.client.AppKit), which is on
// no registry: only the members the SDK's ValtatixAppKit and WalletOwnershipActivity call.
//
// No relay and no real wallet exist here. Connecting happens on the kit's sheet (appKitGraph):
// choosing its one wallet approves a session with the test account, taken from the system property
// `appkit.account` (a run sets it to the widget's address, or to another one to see a wrong
// account). A `personal_sign` request is answered by the stand-in wallet with
//     "0x" + lowercase hex of SHA-256( UTF-8 bytes of lowercase(account) + message )
// where message is the request's hex-decoded first parameter. stubs/server checks a signature by
// the same rule; nothing here ever says "verified".
package com.valtatix.appkit.client

import androidx.activity.ComponentActivity
import com.valtatix.android.CoreClient
import com.valtatix.appkit.client.models.request.Request
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray

object AppKit {
    /** The account the stand-in wallet approves with when `appkit.account` is not set. */
    const val DEFAULT_ACCOUNT = "0x0000000000000000000000000000000000000001"

    private var initialized = false
    private var chains: List<Modal.Model.Chain> = emptyList()
    private var delegate: ModalDelegate? = null

    @Volatile private var session: Modal.Model.Session? = null

    /** The kit's callbacks to its host, from the wallet and the connection. */
    interface ModalDelegate {
        fun onSessionApproved(approvedSession: Modal.Model.ApprovedSession)
        fun onSessionRequestResponse(response: Modal.Model.SessionRequestResponse)
        fun onSessionDelete(deletedSession: Modal.Model.DeletedSession)
        fun onSessionRejected(rejectedSession: Modal.Model.RejectedSession)
        fun onSessionUpdate(updatedSession: Modal.Model.UpdatedSession)
        fun onSessionExtend(session: Modal.Model.Session)
        fun onSessionEvent(sessionEvent: Modal.Model.SessionEvent)
        fun onConnectionStateChange(state: Modal.Model.ConnectionState)
        fun onError(error: Modal.Model.Error)
        fun onProposalExpired(proposal: Modal.Model.ExpiredProposal)
        fun onRequestExpired(request: Modal.Model.ExpiredRequest)
    }

    fun initialize(init: Modal.Params.Init, onSuccess: () -> Unit, onError: (Modal.Model.Error) -> Unit) {
        if (CoreClient.metaData == null) {
            onError(Modal.Model.Error(IllegalStateException("CoreClient is not initialized")))
            return
        }
        initialized = true
        onSuccess()
    }

    fun setChains(chains: List<Modal.Model.Chain>) {
        this.chains = chains
    }

    fun setDelegate(delegate: ModalDelegate) {
        this.delegate = delegate
    }

    /** The kit hooks its activity here; the stand-in has nothing to hook. */
    fun register(activity: ComponentActivity) {}

    /** Wallet answers come back through the host's redirect link; with no relay there are none. */
    fun handleDeepLink(url: String, onError: (Modal.Model.Error) -> Unit) {
        val redirect = CoreClient.metaData?.redirect
        if (redirect == null || !url.startsWith(redirect.substringBefore("://"))) {
            onError(Modal.Model.Error(IllegalArgumentException("Not a link of this app: $url")))
        }
    }

    fun getActiveSession(): Modal.Model.Session? = session

    fun getAccount(): Modal.Model.Account? = session?.let { Modal.Model.Account(it.account, it.chain) }

    fun disconnect(onSuccess: () -> Unit, onError: (Throwable) -> Unit) {
        val current = session ?: return onError(IllegalStateException("No active session"))
        session = null
        delegate?.onSessionDelete(Modal.Model.DeletedSession(current.topic, "disconnected"))
        onSuccess()
    }

    /** Sends [request] to the connected wallet; its answer reaches the delegate. */
    fun request(request: Request, onSuccess: () -> Unit, onError: (Throwable) -> Unit) {
        val current = session ?: return onError(IllegalStateException("No active session"))
        onSuccess()
        val result = if (request.method == "personal_sign") {
            val params = JSONArray(request.params)
            val message = String(hexToBytes(params.getString(0)), Charsets.UTF_8)
            if (params.getString(1).equals(current.account, ignoreCase = true)) {
                Modal.Model.JsonRpcResponse.JsonRpcResult(personalSign(current.account, message))
            } else {
                Modal.Model.JsonRpcResponse.JsonRpcError(4100, "Account ${params.getString(1)} is not connected")
            }
        } else {
            Modal.Model.JsonRpcResponse.JsonRpcError(-32601, "Method ${request.method} is not supported")
        }
        delegate?.onSessionRequestResponse(
            Modal.Model.SessionRequestResponse(current.topic, current.chain.id, request.method, result),
        )
    }

    /** The wallet sheet's choice: a session with the test account, announced to the delegate. */
    internal fun approveSession() {
        check(initialized) { "AppKit is not initialized" }
        val account = System.getProperty("appkit.account") ?: DEFAULT_ACCOUNT
        val approved = Modal.Model.Session(UUID.randomUUID().toString(), chains.first(), account)
        session = approved
        delegate?.onSessionApproved(Modal.Model.ApprovedSession(approved.topic, listOf("${approved.chain.id}:$account")))
    }

    private fun personalSign(account: String, message: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest((account.lowercase() + message).toByteArray(Charsets.UTF_8))
        return "0x" + digest.joinToString("") { "%02x".format(it) }
    }

    private fun hexToBytes(hex: String): ByteArray =
        hex.removePrefix("0x").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
