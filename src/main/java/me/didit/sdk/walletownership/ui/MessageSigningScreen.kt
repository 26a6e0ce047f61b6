/*
 * Renders a message-signing wallet-ownership check in Compose. Its remembered state drives which
 * branch shows: `initiating` shows a spinner, `initiationFailed` shows a retry panel, and
 * otherwise the screen shows the challenge, the wallets listed for `chain` and any error. The
 * footer button signs the challenge for `walletAddress` with the chosen wallet and passes the
 * signature to `WalletOwnershipApi.verifyProof`. Only after verification succeeds does it hand
 * control back through `controller.markSuccess()`. `InitiationError` is the retry panel used when
 * the first request fails.
 */
package me.didit.sdk.walletownership.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import me.didit.sdk.R
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager
import me.didit.sdk.walletownership.DiscoveredWallet
import me.didit.sdk.walletownership.WalletOwnershipApi
import me.didit.sdk.walletownership.WalletOwnershipController
import me.didit.sdk.walletownership.WalletProofInitiateResponse
import me.didit.sdk.walletownership.WalletProofMethod
import me.didit.sdk.walletownership.WalletSignerException
import me.didit.sdk.walletownership.WalletSignerRegistry

/**
 * Message-signing path: initiate the proof on mount, let the user pick a
 * wallet, sign the challenge with the selected wallet, then verify the
 * signature server-side. A rejected signature or a failed initiation can
 * be retried.
 */
@Composable
internal fun MessageSigningScreen(
    controller: WalletOwnershipController,
    chrome: WalletOwnershipChrome,
    chain: String,
    walletAddress: String,
) {
    // The scope belongs to this composition, so a retry or a signing coroutine launched from it is
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Stays null until `initiateProof` returns. A failed initiation leaves it null, and the sign
    // button then stays disabled.
    var proof by remember { mutableStateOf<WalletProofInitiateResponse?>(null) }
    // Starts true so the spinner shows on the very first frame, before the `LaunchedEffect` has
    // had a chance to run.
    var initiating by remember { mutableStateOf(true) }
    var initiationFailed by remember { mutableStateOf(false) }
    // Null means nothing has been tapped yet, and the fallback below then treats the first wallet
    // as selected.
    var selectedWalletId by remember { mutableStateOf<String?>(null) }
    // Set true just before the signing coroutine starts. Every failure path resets it, but success
    // leaves it true so the button keeps loading while the controller moves on.
    var submitting by remember { mutableStateOf(false) }
    // Cleared at the start of each sign attempt, so only the latest failure is shown.
    var errorText by remember { mutableStateOf<String?>(null) }

    // The wallet list is rebuilt only when `chain` changes, so a stored `selectedWalletId` can
    // point at a wallet that has since gone. The fallback below covers that case.
    val wallets = remember(chain) { WalletSignerRegistry.wallets(chain) }
    // With wallets [A, B]: a null id picks A, "B" picks B, and an id no longer in the list falls
    // back to A. An empty list gives null, which keeps the button disabled.
    val selectedWallet = wallets.firstOrNull { it.id == selectedWalletId } ?: wallets.firstOrNull()

    // Both branches clear `initiating`. Success does not touch `initiationFailed`, because the
    // retry handler has already reset it to false before calling this again.
    suspend fun initiate() {
        try {
            proof = WalletOwnershipApi.initiateProof(
                controller.baseUrl, controller.token, WalletProofMethod.MESSAGE_SIGNING,
            )
            initiating = false
        } catch (e: Exception) {
            initiating = false
            initiationFailed = true
        }
    }

    // The `Unit` key runs this once each time the screen enters composition, not on recomposition
    // or when `chain` changes.
    LaunchedEffect(Unit) { initiate() }

    // `stringResource` can only be called during composition, so these messages are resolved here
    // and captured by the non-composable click handler below.
    val signingError = stringResource(R.string.wallet_ownership_signing_wallet_error)
    val wrongAccountError = stringResource(R.string.wallet_ownership_signing_wrong_account)
    val verifyError = stringResource(R.string.wallet_ownership_signing_verify_failed)

    WalletOwnershipScaffold(
        chrome = chrome,
        content = {
            when {
                // `initiating` is tested first, so the spinner wins even while `initiationFailed`
                // still holds an old value.
                initiating -> Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = DiditDimensions.spacingXXL),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = ThemeManager.button1)
                }

                // Flags are reset before the launch so the spinner appears at once instead of the
                // error panel staying up until the request returns.
                initiationFailed -> InitiationError(onRetry = {
                    initiationFailed = false
                    initiating = true
                    scope.launch { initiate() }
                })

                else -> {
                    Text(
                        text = stringResource(R.string.wallet_ownership_signing_instructions),
                        modifier = Modifier.fillMaxWidth(),
                        color = ThemeManager.secondary,
                        fontSize = 15.sp,
                    )

                    // The card is hidden when the server sent no challenge. The sign button's
                    // `enabled` check covers the same case.
                    proof?.challenge?.let { challenge ->
                        WalletOwnershipValueCard(
                            label = stringResource(R.string.wallet_ownership_signing_challenge_label),
                            value = challenge,
                        )
                    }

                    // The "choose wallet" heading is only useful when there is a choice. A single
                    // wallet is still drawn as a row below.
                    if (wallets.size > 1) {
                        WalletOwnershipEyebrow(
                            text = stringResource(R.string.wallet_ownership_signing_choose_wallet),
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }

                    // Highlighting compares against `selectedWallet`, which includes the fallback,
                    // so the first wallet shows as selected before any tap.
                    wallets.forEach { wallet ->
                        val selected = selectedWallet?.id == wallet.id
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .border(
                                    width = 1.dp,
                                    color = if (selected) ThemeManager.button1
                                    else ThemeManager.surface1.copy(alpha = 0.3f),
                                    shape = RoundedCornerShape(6.dp),
                                )
                                .clickable { selectedWalletId = wallet.id }
                                .padding(14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(36.dp)
                                    .background(ThemeManager.surface2, RoundedCornerShape(6.dp)),
                                contentAlignment = Alignment.Center,
                            ) {
                                // The icon is decorative; the wallet name in the text beside it
                                // carries the meaning, hence the null description.
                                Image(
                                    painter = painterResource(wallet.icon),
                                    contentDescription = null,
                                    modifier = Modifier.size(22.dp),
                                )
                            }
                            Text(
                                text = wallet.name,
                                modifier = Modifier.weight(1f),
                                color = ThemeManager.primary,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Medium,
                            )
                            if (selected) {
                                Icon(
                                    imageVector = Icons.Filled.Check,
                                    contentDescription = null,
                                    modifier = Modifier.size(20.dp),
                                    tint = ThemeManager.button1,
                                )
                            }
                        }
                    }

                    // Shows whichever message the last failed sign or verify attempt set.
                    errorText?.let { message ->
                        Text(
                            text = message,
                            modifier = Modifier.fillMaxWidth(),
                            color = DiditColors.error,
                            fontSize = 12.sp,
                        )
                    }
                }
            }
        },
        footer = {
            if (!initiating && !initiationFailed) {
                // The button only appears after a successful initiation. The guards at the top of
                // `onClick` re-read state at tap time and silently do nothing if the proof, the
                // wallet or the challenge is missing.
                PrimaryButton(
                    text = stringResource(R.string.wallet_ownership_signing_sign),
                    onClick = {
                        val proofData = proof ?: return@PrimaryButton
                        val wallet = selectedWallet ?: return@PrimaryButton
                        val challenge = proofData.challenge ?: return@PrimaryButton
                        submitting = true
                        errorText = null
                        scope.launch {
                            // The nested try separates failures: the inner catch handles only
                            // verification errors, while the outer catches handle errors thrown by
                            // `wallet.sign`.
                            try {
                                // The wallet is asked to sign for the address passed into this
                                // screen. A signer that detects a different account reports it
                                // through `WalletSignerException`.
                                val signature = wallet.sign(challenge, walletAddress)
                                try {
                                    // The signature goes to the server under the key "signature",
                                    // tied to the proof by `proofId` from the initiation response.
                                    WalletOwnershipApi.verifyProof(
                                        controller.baseUrl, controller.token, proofData.proofId,
                                        mapOf("signature" to signature),
                                    )
                                    // Only reached if verification did not throw. `submitting` is
                                    // deliberately left true here.
                                    controller.markSuccess()
                                } catch (e: Exception) {
                                    // No automatic retry; the user can tap again.
                                    errorText = verifyError
                                    submitting = false
                                }
                            } catch (e: WalletSignerException) {
                                // `WRONG_ACCOUNT` gets its own message, and every other signer
                                // error kind falls back to the generic signing error.
                                errorText = if (e.kind == WalletSignerException.Kind.WRONG_ACCOUNT) {
                                    wrongAccountError
                                } else {
                                    signingError
                                }
                                submitting = false
                            } catch (e: Exception) {
                                // This catch comes after the `WalletSignerException` one, so it
                                // only handles other failures from `sign`, which share the generic
                                // signing message.
                                errorText = signingError
                                submitting = false
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = proof?.challenge != null && selectedWallet != null,
                    loading = submitting,
                )
            }
        },
    )
}

/**
 * Draws the description and a retry button. All state changes are left to `onRetry`, which the
 * caller supplies.
 */
@Composable
internal fun InitiationError(onRetry: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = DiditDimensions.spacingLG),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
    ) {
        Text(
            text = stringResource(R.string.wallet_ownership_error_description),
            color = ThemeManager.secondary,
            fontSize = 15.sp,
        )
        SecondaryButton(
            text = stringResource(R.string.wallet_ownership_error_retry),
            onClick = onRetry,
        )
    }
}
