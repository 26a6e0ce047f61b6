/*
 * Connects this SDK's wallet-signing interface to the AppKit wallet modal, so that EVM wallets can
 * sign an ownership challenge. A host calls configure once, registers its activity and attaches a
 * NavController; after that, wallets offers a single entry whose sign call suspends until a wallet
 * answers. Only one signing call is open at a time: its callback sits in pending, and a request
 * that must wait for a wallet session sits in pendingRequestAfterApproval. Every outcome, whether
 * a wallet reply, a modal error, a rejection, an expiry or detach, goes through resolve, which
 * clears both slots and resumes that call only once.
 */
package me.didit.sdk.walletownership

import android.app.Application
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.navigation.NavController
import com.valtatix.android.Core
import com.valtatix.android.CoreClient
import com.valtatix.android.relay.ConnectionType
import com.valtatix.appkit.client.AppKit
import com.valtatix.appkit.client.Modal
import com.valtatix.appkit.client.models.request.Request
import com.valtatix.appkit.presets.AppKitChainsPresets
import com.valtatix.appkit.ui.openAppKit
import kotlinx.coroutines.suspendCancellableCoroutine
import me.didit.sdk.R
import me.didit.sdk.core.utils.SdkLogger
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resumeWithException

/**
 * Valtatix AppKit integration. Enabled only when [configure] is called;
 * otherwise [wallets] returns an empty list.
 *
 * Challenges are signed with a `personal_sign` JSON-RPC request built here
 * and sent through the generic `AppKit.request(Request)` path.
 */
object ValtatixAppKit : WalletSigning {

    /**
     * Set only at the end of configure; until then register, handleDeepLink and wallets do nothing
     * or return empty, and a second configure call returns at once.
     */
    private var isEnabled = false

    @Volatile private var navController: NavController? = null
    @Volatile private var pendingRequestAfterApproval: (() -> Unit)? = null

    /**
     * Holds the resume callback of the one sign call in progress, or null when none is waiting;
     * resolve empties it with getAndSet, so only one outcome reaches that callback.
     */
    internal val pending = AtomicReference<((Result<String>) -> Unit)?>(null)

    /**
     * Sets up CoreClient first, because AppKit is initialised from it, then limits AppKit to the
     * preset Ethereum chains, installs the delegate, and only then sets this object as the
     * registry's provider. Init errors are logged and nothing more, so isEnabled still becomes
     * true.
     */
    fun configure(application: Application, projectId: String) {
        if (isEnabled) return

        val appMeta = Core.Model.AppMetaData(
            name = "Acme",
            description = "Acme wallet ownership verification",
            url = "https://acme.example",
            icons = listOf("https://acme.example/favicon.ico"),
            redirect = "diditsdk://request",
        )

        CoreClient.initialize(
            application = application,
            projectId = projectId,
            metaData = appMeta,
            connectionType = ConnectionType.AUTOMATIC,
            onError = { error ->
                if (SdkLogger.isEnabled()) Log.e("AcmeSDK", "[ValtatixAppKit] core init error: ${error.throwable.message}")
            },
        )

        AppKit.initialize(
            init = Modal.Params.Init(CoreClient),
            onSuccess = { if (SdkLogger.isEnabled()) Log.i("AcmeSDK", "[ValtatixAppKit] initialized") },
            onError = { error ->
                if (SdkLogger.isEnabled()) Log.e("AcmeSDK", "[ValtatixAppKit] init error: ${error.throwable.message}")
            },
        )

        AppKit.setChains(AppKitChainsPresets.ethChains.values.toList())
        AppKit.setDelegate(delegate)

        isEnabled = true
        WalletSignerRegistry.provider = this
    }

    /**
     * Does nothing until configure has run.
     */
    fun register(activity: ComponentActivity) {
        if (!isEnabled) return
        AppKit.register(activity)
    }

    fun attachNavController(controller: NavController) {
        this.navController = controller
    }

    /**
     * Any sign call still waiting fails with FAILED, and later sign calls fail at once with
     * UNAVAILABLE until a new NavController is attached.
     */
    fun detach() {
        navController = null
        resolve(Result.failure(WalletSignerException(WalletSignerException.Kind.FAILED)))
    }

    fun handleDeepLink(url: String) {
        if (!isEnabled) return
        AppKit.handleDeepLink(url) { error ->
            if (SdkLogger.isEnabled()) Log.e("AcmeSDK", "[ValtatixAppKit] deep link error: ${error.throwable.message}")
        }
    }

    /**
     * Returns an entry only for EVM and only once configured. Its id is the family's string form
     * followed by "-walletconnect", and its sign lambda calls sign below.
     */
    override fun wallets(family: WalletChainFamily): List<DiscoveredWallet> {
        if (!isEnabled || family != WalletChainFamily.EVM) return emptyList()
        return listOf(
            DiscoveredWallet(
                id = "$family-walletconnect",
                name = "WalletConnect",
                icon = R.drawable.ic_walletconnect,
                sign = { challenge, address -> sign(challenge, address) },
            ),
        )
    }

    internal suspend fun sign(challenge: String, address: String): String =
        suspendCancellableCoroutine { cont ->
            val nav = navController
            // Without a NavController the modal can't be shown, so the call fails at once and
            // leaves any earlier waiting call untouched.
            if (nav == null) {
                cont.resumeWithException(WalletSignerException(WalletSignerException.Kind.UNAVAILABLE))
                return@suspendCancellableCoroutine
            }
            // The continuation is resumed only through resolve(), which takes this callback once,
            // so of all success, error and expiry callbacks only the first outcome resumes it. A
            // call still waiting gives way to this one and fails with FAILED.
            resolve(Result.failure(WalletSignerException(WalletSignerException.Kind.FAILED)))
            val callback: (Result<String>) -> Unit = { result -> cont.resumeWith(result) }
            pending.set(callback)
            // Cancelling clears both slots, while they still hold this call, so a late wallet
            // response or session approval neither resumes a dead continuation nor sends the
            // request.
            cont.invokeOnCancellation {
                if (pending.compareAndSet(callback, null)) pendingRequestAfterApproval = null
            }

            val doRequest: () -> Unit = { doRequest(challenge, address) }
            // With a session already open the request goes out at once; otherwise the modal opens
            // and onSessionApproved sends it later.
            if (AppKit.getActiveSession() != null) doRequest()
            else {
                // The request is sent once the wallet approves the session.
                pendingRequestAfterApproval = doRequest
                nav.openAppKit { error ->
                    if (SdkLogger.isEnabled()) Log.e("AcmeSDK", "[ValtatixAppKit] openAppKit error: ${error.message}")
                    // A failure to show the modal ends this call with FAILED and drops the
                    // deferred request.
                    resolve(Result.failure(WalletSignerException(WalletSignerException.Kind.FAILED)))
                }
            }
        }

    /**
     * If the connected account can't be read, it is treated as null and the expected address
     * signs; this check runs only when an account is present.
     */
    internal fun doRequest(challenge: String, expectedAddress: String) {
        val connectedAddress = runCatching { AppKit.getAccount()?.address }.getOrNull()
        if (connectedAddress != null && !addressesMatch(connectedAddress, expectedAddress)) {
            // Refuse to sign with an account other than the expected one.
            AppKit.disconnect({}, {})
            resolve(Result.failure(WalletSignerException(WalletSignerException.Kind.WRONG_ACCOUNT)))
            return
        }
        // Uses the connected account's own form of the address, so a value such as
        // "eip155:1:0xAbC" goes into the request as given.
        val signer = connectedAddress ?: expectedAddress

        val messageBytes = challenge.toByteArray(Charsets.UTF_8)
        // Each UTF-8 byte becomes two lowercase hex digits, for example "hi" gives "0x6869" and
        // "é" gives "0xc3a9"; %02x formats a negative byte within one byte's width.
        val messageHex = "0x" + messageBytes.joinToString("") { "%02x".format(it) }

        // Follows the personal_sign order of message first, then address.
        val params = "[\"$messageHex\",\"$signer\"]"

        AppKit.request(
            request = Request(method = "personal_sign", params = params),
            onSuccess = { /* counterpart fires via SessionRequestResponse delegate */ },
            onError = { throwable -> resolve(Result.failure(throwable)) },
        )
    }

    /**
     * An empty expected address accepts any account. Otherwise the text after the last colon is
     * compared without regard to case, so "eip155:1:0xAbC" matches "0xabc".
     */
    private fun addressesMatch(connected: String, expected: String): Boolean {
        if (expected.isEmpty()) return true
        val tail = connected.substringAfterLast(":")
        return tail.equals(expected, ignoreCase = true)
    }

    /**
     * Clears the deferred request first, so a session approved after the call has ended sends
     * nothing. When no call is waiting, this does nothing.
     */
    internal fun resolve(result: Result<String>) {
        pendingRequestAfterApproval = null
        pending.getAndSet(null)?.invoke(result)
    }

    /**
     * Turns AppKit session events into outcomes for the waiting call. Approval sends the deferred
     * request once, while a rejection, a delegate error or an expired proposal or request ends it
     * with FAILED.
     */
    private val delegate = object : AppKit.ModalDelegate {
        override fun onSessionApproved(approvedSession: Modal.Model.ApprovedSession) {
            pendingRequestAfterApproval?.let { trigger ->
                pendingRequestAfterApproval = null
                trigger()
            }
        }
        override fun onSessionRequestResponse(response: Modal.Model.SessionRequestResponse) {
            // A JSON-RPC result is resolved as a success holding the signature; a JSON-RPC error
            // gives FAILED and passes on none of the wallet's error details.
            when (val result = response.result) {
                is Modal.Model.JsonRpcResponse.JsonRpcResult -> {
                    resolve(Result.success(extractSignature(result.result)))
                }
                is Modal.Model.JsonRpcResponse.JsonRpcError -> {
                    resolve(Result.failure(
                        WalletSignerException(WalletSignerException.Kind.FAILED)
                    ))
                }
            }
        }
        override fun onSessionDelete(deletedSession: Modal.Model.DeletedSession) {}
        override fun onSessionRejected(rejectedSession: Modal.Model.RejectedSession) {
            resolve(Result.failure(WalletSignerException(WalletSignerException.Kind.FAILED)))
        }
        override fun onSessionUpdate(updatedSession: Modal.Model.UpdatedSession) {}
        override fun onSessionExtend(session: Modal.Model.Session) {}
        override fun onSessionEvent(sessionEvent: Modal.Model.SessionEvent) {}
        override fun onConnectionStateChange(state: Modal.Model.ConnectionState) {}
        override fun onError(error: Modal.Model.Error) {
            if (SdkLogger.isEnabled()) Log.e("AcmeSDK", "[ValtatixAppKit] delegate error: ${error.throwable.message}")
            resolve(Result.failure(WalletSignerException(WalletSignerException.Kind.FAILED)))
        }
        override fun onProposalExpired(proposal: Modal.Model.ExpiredProposal) {
            resolve(Result.failure(WalletSignerException(WalletSignerException.Kind.FAILED)))
        }
        override fun onRequestExpired(request: Modal.Model.ExpiredRequest) {
            resolve(Result.failure(WalletSignerException(WalletSignerException.Kind.FAILED)))
        }
    }

    /**
     * Returns the non-empty "signature" field when raw is a JSON object that has one. A plain hex
     * string fails to parse as an object, so it is returned unchanged, and so is an object without
     * that field.
     */
    private fun extractSignature(raw: String): String {
        return try {
            val json = JSONObject(raw)
            json.optString("signature").ifEmpty { raw }
        } catch (_: Exception) { raw }
    }
}
