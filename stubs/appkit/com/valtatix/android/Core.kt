// Stand-in for the wallet-connection kit's core models (com.valtatix.android.Core), which are on
// no registry: only what the SDK's ValtatixAppKit uses. See the notes in AppKit.kt.
package com.valtatix.android

object Core {
    object Model {
        /** How the host app presents itself to wallets. */
        data class AppMetaData(
            val name: String,
            val description: String,
            val url: String,
            val icons: List<String>,
            val redirect: String,
        )

        data class Error(val throwable: Throwable)
    }
}
