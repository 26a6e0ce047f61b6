package me.didit.sdk.walletownership

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.google.accompanist.navigation.material.ModalBottomSheetLayout
import com.google.accompanist.navigation.material.rememberBottomSheetNavigator
import com.valtatix.appkit.ui.appKitGraph
import java.util.Locale
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.localization.SupportedLanguage
import me.didit.sdk.ui.theme.DiditTheme
import me.didit.sdk.walletownership.ui.WalletOwnershipFlow

/**
 * Entry point for a Wallet Ownership flow.
 *
 * Start it with [intent], passing the session token and base URL; the
 * outcome is reported through [onCompleted].
 */
class WalletOwnershipActivity : ComponentActivity() {

    /**
     * Applies the SDK's UI language (the configured language locale, or the
     * device language when nothing is specified). This only affects this
     * Activity's context, not the host app's own Activities or resources.
     */
    override fun attachBaseContext(newBase: Context) {
        val language = DiditSdk.configuration?.languageLocale ?: SupportedLanguage.fromDeviceLocale()
        // A code like "pt-BR" becomes Locale("pt", "BR"); a code without a hyphen becomes a
        // language-only Locale.
        val locale = language.androidResourceCode.split("-").let {
            if (it.size >= 2) Locale(it[0], it[1]) else Locale(it[0])
        }
        // A copy, so the host app's own resources keep their configuration.
        val config = Configuration(newBase.resources.configuration)
        config.setLocale(locale)
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val token = intent.getStringExtra(EXTRA_TOKEN)
        val baseUrl = intent.getStringExtra(EXTRA_BASE_URL)
        // Without both extras the flow cannot start, so the Activity closes without ever invoking
        // onCompleted.
        if (token == null || baseUrl == null) {
            finish()
            return
        }
        ValtatixAppKit.register(this)

        enableEdgeToEdge()
        setContent {
            DiditTheme {
                val navigator = rememberBottomSheetNavigator()
                val navController = rememberNavController(navigator)
                // Same instance across recompositions.
                val controller = remember {
                    // onFinish clears onCompleted after calling it, so the callback fires at
                    // most once and a later finish calls nothing.
                    WalletOwnershipController(
                        token = token,
                        baseUrl = baseUrl,
                        onFinish = { completed ->
                            onCompleted?.invoke(completed)
                            onCompleted = null
                            finish()
                        },
                    )
                }
                // Keyed on navController: if it changes, detach runs and the new one is attached;
                // leaving composition also detaches.
                DisposableEffect(navController) {
                    ValtatixAppKit.attachNavController(navController)
                    onDispose { ValtatixAppKit.detach() }
                }
                // Loads still in flight end with the screen.
                DisposableEffect(controller) {
                    onDispose { controller.cancel() }
                }
                // AppKit's screens share this navigator, so its bottom-sheet destinations open as
                // sheets over the flow.
                ModalBottomSheetLayout(bottomSheetNavigator = navigator) {
                    NavHost(navController, startDestination = "wallet_ownership") {
                        composable("wallet_ownership") {
                            WalletOwnershipFlow(controller)
                        }
                        // Valtatix AppKit's own screens are registered in this
                        // same NavHost.
                        appKitGraph(navController)
                    }
                }
            }
        }
    }

    /**
     * onCompleted lives in the companion object, so starting another flow before the last one
     * finishes replaces its callback.
     */
    companion object {
        const val EXTRA_TOKEN = "wallet_ownership_token"
        const val EXTRA_BASE_URL = "wallet_ownership_base_url"

        /**
         * Completion callback for the most recent flow, invoked once and then
         * cleared.
         */
        var onCompleted: ((completed: Boolean) -> Unit)? = null

        fun intent(context: Context, token: String, baseUrl: String): Intent {
            return Intent(context, WalletOwnershipActivity::class.java).apply {
                putExtra(EXTRA_TOKEN, token)
                putExtra(EXTRA_BASE_URL, baseUrl)
            }
        }
    }
}
