/*
 * Renders the wallet ownership flow from the controller's state. It shows a spinner while loading,
 * a method picker, one screen per proof method, and completion, expiry and failure screens. The
 * picker and each method screen get a WalletOwnershipChrome built by chrome(), which links back
 * and close to the controller and fills the header from the controller's context. User actions
 * call controller methods (selectMethod, clearMethod, finish, load), which change the state and so
 * recompose this function.
 */
package me.didit.sdk.walletownership.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import me.didit.sdk.R
import me.didit.sdk.ui.theme.ThemeManager
import me.didit.sdk.walletownership.WalletOwnershipController
import me.didit.sdk.walletownership.WalletOwnershipState
import me.didit.sdk.walletownership.WalletProofMethod

/** The screen of the controller's state; loads the widget when it first shows. */
@Composable
internal fun WalletOwnershipFlow(controller: WalletOwnershipController) {
    // Keyed on the controller, load runs once per controller instance rather than on each
    // recomposition. The retry on the failure screens calls load again directly.
    LaunchedEffect(controller) { controller.load() }
    val context = controller.context
    when (val state = controller.state) {
        WalletOwnershipState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = ThemeManager.button1)
        }
        WalletOwnershipState.Picker -> WalletOwnershipScaffold(
            chrome = chrome(controller, isEntry = true, title = stringResource(R.string.wallet_ownership_title)),
            footer = {},
        ) {
            // With no context loaded, the picker gets an empty method list instead of failing on
            // null.
            WalletOwnershipMethodPicker(context?.allowedMethods.orEmpty(), controller::selectMethod)
        }
        is WalletOwnershipState.Method -> {
            val chrome = chrome(controller, isEntry = false, title = methodName(state.method))
            // Each proof method has its own screen, and all of them share the chrome built just
            // above with the method's name as title.
            when (state.method) {
                WalletProofMethod.MESSAGE_SIGNING ->
                    MessageSigningScreen(controller, chrome, context?.chain.orEmpty(), context?.walletAddress.orEmpty())
                WalletProofMethod.SATOSHI_TEST -> SatoshiTestScreen(controller, chrome)
                WalletProofMethod.SCREENSHOT -> ScreenshotProofScreen(controller, chrome)
                WalletProofMethod.SELF_DECLARATION -> SelfDeclarationScreen(controller, chrome)
            }
        }
        // The completion screen varies on whether a callback URL exists. Its continue action
        // finishes with true, while the chrome's close finishes with false.
        WalletOwnershipState.Completion -> WalletOwnershipCompletionScreen(
            hasCallback = context?.callbackUrl != null,
            onContinue = { controller.finish(true) },
        )
        WalletOwnershipState.Expired -> WalletOwnershipExpiredScreen()
        WalletOwnershipState.NotFound ->
            WalletOwnershipFailureScreen(stringResource(R.string.wallet_ownership_not_found), onRetry = controller::load)
        is WalletOwnershipState.Failed -> WalletOwnershipFailureScreen(state.message, onRetry = controller::load)
    }
}

/** Top bar and header of the picker (entry) and method screens; back returns to the picker. */
@Composable
private fun chrome(controller: WalletOwnershipController, isEntry: Boolean, title: String): WalletOwnershipChrome {
    val context = controller.context
    // onBack is null on the entry screen, and also when the controller has a singleMethod, since
    // there is then no picker to return to. Otherwise back calls clearMethod. Only the entry
    // screen has a subtitle, and vaspLine stays null when no VASP name is known.
    return WalletOwnershipChrome(
        isEntry = isEntry,
        onBack = if (isEntry || controller.singleMethod != null) null else controller::clearMethod,
        onClose = { controller.finish(false) },
        title = title,
        subtitle = if (isEntry) stringResource(R.string.wallet_ownership_subtitle) else null,
        vaspLine = context?.vaspName?.let { stringResource(R.string.wallet_ownership_requested_by, it) },
        walletAddress = context?.walletAddress,
        chain = context?.chain,
        addressLabel = stringResource(R.string.wallet_ownership_address_label),
    )
}
