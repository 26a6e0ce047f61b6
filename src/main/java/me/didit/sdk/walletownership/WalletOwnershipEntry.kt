/*
 * Connects the SDK's `WalletOwnershipLauncher` to this module. `configure` forwards setup to
 * `ValtatixAppKit`. `present` parks the completion callback on `WalletOwnershipActivity`, then
 * starts it with the token and base URL.
 */
package me.didit.sdk.walletownership

import android.app.Application
import android.content.Context
import android.content.Intent
import me.didit.sdk.core.wallet.WalletOwnershipLauncher

/**
 * Entry point for the Wallet Ownership module on Android.
 */
class WalletOwnershipEntry :
    WalletOwnershipLauncher {

    override fun configure(application: Application, projectId: String) {
        ValtatixAppKit.configure(application, projectId)
    }

    override fun present(
        context: Context,
        widgetToken: String,
        baseUrl: String,
        onCompleted: (Boolean) -> Unit,
    ) {
        // The callback is stored statically before the start, so the activity can read it once it
        // is running.
        WalletOwnershipActivity.onCompleted = onCompleted
        // `FLAG_ACTIVITY_NEW_TASK` allows starting the activity from a context that is not an
        // Activity.
        context.startActivity(
            WalletOwnershipActivity.intent(context, widgetToken, baseUrl)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
