package me.didit.sdk.core.wallet

import android.app.Application
import android.content.Context

/** How a host app starts the wallet-ownership flow. */
interface WalletOwnershipLauncher {
    /** Sets up the wallet connection once, with the host's wallet-connection [projectId]. */
    fun configure(application: Application, projectId: String)

    /**
     * Shows the flow of the widget [widgetToken] served from [baseUrl]; [onCompleted] receives
     * whether ownership was proved.
     */
    fun present(context: Context, widgetToken: String, baseUrl: String, onCompleted: (Boolean) -> Unit)
}
