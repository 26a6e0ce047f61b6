// Stand-in for the wallet-connection kit's models (com.valtatix.appkit.client.Modal), which are on
// no registry: only the types the SDK's ValtatixAppKit names, with the fields the stand-in fills.
package com.valtatix.appkit.client

import com.valtatix.android.CoreClient

object Modal {
    object Params {
        class Init(val core: CoreClient)
    }

    object Model {
        data class Chain(val chainName: String, val chainNamespace: String, val chainReference: String) {
            val id: String get() = "$chainNamespace:$chainReference"
        }

        /** The wallet's connection: [account] is the address it approved with. */
        data class Session(val topic: String, val chain: Chain, val account: String)

        data class Account(val address: String, val chain: Chain)

        /** [accounts] as CAIP-10 ids, e.g. "eip155:1:0xab...". */
        data class ApprovedSession(val topic: String, val accounts: List<String>)

        data class DeletedSession(val topic: String, val reason: String)

        class RejectedSession

        class UpdatedSession

        class SessionEvent

        class ConnectionState

        class ExpiredProposal

        class ExpiredRequest

        data class Error(val throwable: Throwable)

        data class SessionRequestResponse(val topic: String, val chainId: String, val method: String, val result: JsonRpcResponse)

        sealed class JsonRpcResponse {
            data class JsonRpcResult(val result: String) : JsonRpcResponse()

            data class JsonRpcError(val code: Int, val message: String) : JsonRpcResponse()
        }
    }
}
