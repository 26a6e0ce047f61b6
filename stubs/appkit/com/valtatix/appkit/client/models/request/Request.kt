// Stand-in for the wallet-connection kit's JSON-RPC request model, which is on no registry.
package com.valtatix.appkit.client.models.request

/** A JSON-RPC call for the connected wallet; [params] is the JSON array of its arguments. */
data class Request(val method: String, val params: String)
