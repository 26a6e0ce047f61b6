/*
 * Draws the two wallet sign-in screens on IdMethodMessageLayout. WalletLaunchScreen comes before
 * the provider's page opens; it keeps its continue button disabled and loading until an authorize
 * URL is supplied. WalletWaitingScreen puts a spinner in the icon slot while the answer from the
 * provider's page is awaited. Both screens put the provider's name into title, description and
 * button text. Each nullable callback that is null removes its button.
 */
package me.didit.sdk.features.idmethods.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import me.didit.sdk.R
import me.didit.sdk.models.session.WalletProvider
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Before the wallet opens: what happens next, and the button to the provider's page. The button
 * waits (loading) until the sign-in has its [authorizeUrl].
 */
@Composable
fun WalletLaunchScreen(
    provider: WalletProvider,
    authorizeUrl: String?,
    currentFeatureIndex: Int,
    totalFeatures: Int,
    onClose: (() -> Unit)?,
    onContinue: () -> Unit,
    onUseAnotherMethod: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    IdMethodMessageLayout(
        currentFeatureIndex = currentFeatureIndex,
        totalFeatures = totalFeatures,
        onClose = onClose,
        modifier = modifier,
        title = stringResource(R.string.id_methods_wallet_launch_title, provider.name),
        description = stringResource(R.string.id_methods_wallet_launch_description, provider.name),
        icon = {
            Icon(
                imageVector = Icons.Filled.AccountBalanceWallet,
                contentDescription = null,
                modifier = Modifier.size(DiditDimensions.iconHuge),
                tint = ThemeManager.button1,
            )
        },
    ) {
        // enabled and loading both depend on authorizeUrl. While it is null the button spins and
        // ignores taps; once it is set the button can be tapped. onContinue takes no arguments, so
        // the URL itself is not passed through it.
        PrimaryButton(
            text = stringResource(R.string.id_methods_wallet_continue, provider.name),
            onClick = onContinue,
            modifier = Modifier.fillMaxWidth(),
            enabled = authorizeUrl != null,
            loading = authorizeUrl == null,
        )
        // Without this callback the screen offers only continue and close.
        onUseAnotherMethod?.let {
            SecondaryButton(text = stringResource(R.string.id_methods_use_another_method), onClick = it, modifier = Modifier.fillMaxWidth())
        }
    }
}

/** While the provider's page is open elsewhere: the answer is awaited here, the page can be opened again. */
@Composable
fun WalletWaitingScreen(
    provider: WalletProvider,
    currentFeatureIndex: Int,
    totalFeatures: Int,
    onClose: (() -> Unit)?,
    onReopenWallet: (() -> Unit)?,
    onUseAnotherMethod: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    IdMethodMessageLayout(
        currentFeatureIndex = currentFeatureIndex,
        totalFeatures = totalFeatures,
        onClose = onClose,
        modifier = modifier,
        title = stringResource(R.string.id_methods_wallet_waiting_title, provider.name),
        description = stringResource(R.string.id_methods_wallet_waiting_description, provider.name),
        icon = {
            CircularProgressIndicator(modifier = Modifier.size(DiditDimensions.iconHuge), color = ThemeManager.button1)
        },
    ) {
        // With both callbacks null, the bottom column holds only the branding.
        onReopenWallet?.let {
            PrimaryButton(
                text = stringResource(R.string.id_methods_wallet_reopen, provider.name),
                onClick = it,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        onUseAnotherMethod?.let {
            SecondaryButton(text = stringResource(R.string.id_methods_use_another_method), onClick = it, modifier = Modifier.fillMaxWidth())
        }
    }
}
