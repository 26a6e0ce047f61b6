// Stand-in for the wallet-connection kit's chain presets, which are on no registry.
package com.valtatix.appkit.presets

import com.valtatix.appkit.client.Modal

object AppKitChainsPresets {
    /** EVM chains by chain reference. */
    val ethChains: Map<String, Modal.Model.Chain> = mapOf(
        "1" to Modal.Model.Chain(chainName = "Ethereum", chainNamespace = "eip155", chainReference = "1"),
    )
}
