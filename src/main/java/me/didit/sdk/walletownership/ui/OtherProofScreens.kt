/*
 * Composable screens for three ways of proving wallet ownership: a ticked declaration, an uploaded
 * screenshot and a small test transfer identified by its transaction ID. Each screen renders
 * inside WalletOwnershipScaffold with the shared chrome, with a content area and a footer holding
 * the action button. State lives in remember slots, and backend calls run in a scope from
 * rememberCoroutineScope. The screenshot and satoshi screens first start a proof on the backend
 * with WalletOwnershipApi.initiateProof. They keep the returned response and pass it back to the
 * controller when the user submits. Every failure is caught and shown as a localized message, with
 * no exception detail.
 */
package me.didit.sdk.walletownership.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import me.didit.sdk.R
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager
import me.didit.sdk.walletownership.WalletOwnershipApi
import me.didit.sdk.walletownership.WalletOwnershipController
import me.didit.sdk.walletownership.WalletProofInitiateResponse
import me.didit.sdk.walletownership.WalletProofMethod

/**
 * The declaration is sent only after the user ticks the box, because the button's enabled flag
 * follows checked. On success this screen only clears the loading flag.
 */
@Composable
internal fun SelfDeclarationScreen(controller: WalletOwnershipController, chrome: WalletOwnershipChrome) {
    val scope = rememberCoroutineScope()
    var checked by remember { mutableStateOf(false) }
    var submitting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The message is resolved here during composition because stringResource is composable and
    // cannot be called inside the coroutine that needs it.
    val defaultError = stringResource(R.string.wallet_ownership_error_description)
    WalletOwnershipScaffold(
        chrome = chrome,
        footer = {
            PrimaryButton(
                text = stringResource(R.string.wallet_ownership_declaration_submit),
                onClick = {
                    scope.launch {
                        // Loading is set and any earlier error is cleared before the call, so a
                        // second attempt does not show the previous failure while it runs.
                        submitting = true
                        error = null
                        try {
                            controller.submitSelfDeclaration()
                        } catch (e: Exception) {
                            // Any Exception from the controller is collapsed into the same generic
                            // message, and its type and text are discarded.
                            error = defaultError
                        } finally {
                            // The finally block clears loading on both success and failure, so the
                            // button is usable again either way.
                            submitting = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = checked,
                loading = submitting
            )
        },
        content = {
            Text(
                stringResource(R.string.wallet_ownership_declaration_instructions),
                modifier = Modifier.fillMaxWidth(),
                color = ThemeManager.secondary,
                fontSize = 15.sp
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, ThemeManager.surface1.copy(alpha = 0.3f), RoundedCornerShape(12.dp))
                    .clickable { checked = !checked }
                    .padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
                verticalAlignment = Alignment.Top
            ) {
                // The Box draws the check box itself, but taps are handled by the clickable Row,
                // so tapping the label also toggles checked.
                Box(
                    modifier = Modifier
                        .size(22.dp)
                        .border(1.5.dp, if (checked) ThemeManager.button1 else ThemeManager.surface1.copy(alpha = 0.4f), RoundedCornerShape(6.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    if (checked) {
                        Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(16.dp), tint = ThemeManager.button1)
                    }
                }
                Text(
                    stringResource(R.string.wallet_ownership_declaration_checkbox),
                    color = ThemeManager.primary,
                    fontSize = 15.sp
                )
            }
            error?.let {
                // The error stays under the row until the next submit clears it; toggling the box
                // does not remove it.
                Text(it, color = DiditColors.error, fontSize = 12.sp)
            }
        }
    )
}

/**
 * The screen moves through four views: a spinner while initiating, a retry view if initiation
 * failed, the picker form, and a pending message once submitted. The when in content checks these
 * in that order.
 */
@Composable
internal fun ScreenshotProofScreen(controller: WalletOwnershipController, chrome: WalletOwnershipChrome) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var proof by remember { mutableStateOf<WalletProofInitiateResponse?>(null) }
    // initiating starts true so the first frame already shows the spinner, before LaunchedEffect
    // has run initiate.
    var initiating by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    var pickedUri by remember { mutableStateOf<Uri?>(null) }
    var submitting by remember { mutableStateOf(false) }
    var submitted by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val defaultError = stringResource(R.string.wallet_ownership_error_description)
    // GetContent returns null when the user backs out, and that case keeps any earlier pick. A new
    // pick replaces the Uri and hides a previous upload error.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            pickedUri = uri
            error = null
        }
    }

    // Starts the screenshot proof on the backend; a failure switches to the retry view.
    suspend fun initiate() {
        try {
            // The response is kept in proof because the submit handler must pass it to
            // controller.submitScreenshot together with the picked image.
            proof = WalletOwnershipApi.initiateProof(controller.baseUrl, controller.token, WalletProofMethod.SCREENSHOT)
            initiating = false
        } catch (e: Exception) {
            initiating = false
            failed = true
        }
    }

    // Keyed on Unit, this runs once when the screen enters composition, not on recomposition. The
    // retry path therefore starts initiate from scope itself.
    LaunchedEffect(Unit) { initiate() }
    WalletOwnershipScaffold(
        chrome = chrome,
        footer = {
            if (!submitted && !initiating && !failed) {
                PrimaryButton(
                    text = stringResource(R.string.wallet_ownership_screenshot_submit),
                    onClick = {
                        val uri = pickedUri
                        val currentProof = proof
                        if (uri != null && currentProof != null) {
                            // pickedUri and proof are read into locals first, so the null check
                            // smart-casts them and the coroutine uploads the values present at the
                            // moment of the tap.
                            scope.launch {
                                submitting = true
                                error = null
                                try {
                                    controller.submitScreenshot(context, currentProof, uri)
                                    // Setting submitted switches the content to the pending
                                    // message and removes the footer. Nothing on this screen sets
                                    // it back to false.
                                    submitted = true
                                } catch (e: Exception) {
                                    error = defaultError
                                } finally {
                                    submitting = false
                                }
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = pickedUri != null,
                    loading = submitting
                )
            }
        },
        content = {
            when {
                // submitted is checked first, so the pending message wins over any other flag.
                // initiating is checked before failed, so during a retry the spinner shows.
                submitted -> Column(
                    modifier = Modifier.fillMaxWidth().padding(vertical = DiditDimensions.spacingXL),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD)
                ) {
                    Text(
                        stringResource(R.string.wallet_ownership_screenshot_pending_title),
                        color = ThemeManager.primary,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Medium
                    )
                    Text(
                        stringResource(R.string.wallet_ownership_screenshot_pending_desc),
                        color = ThemeManager.secondary,
                        fontSize = 15.sp
                    )
                }
                initiating -> Box(
                    modifier = Modifier.fillMaxWidth().padding(vertical = DiditDimensions.spacingXXL),
                    contentAlignment = Alignment.Center
                ) { CircularProgressIndicator(color = ThemeManager.button1) }
                // Retry clears failed and sets initiating before launching, so the spinner appears
                // at once. initiate then either stores a new proof or sets failed again.
                failed -> InitiationError(onRetry = {
                    failed = false
                    initiating = true
                    scope.launch { initiate() }
                })
                else -> {
                    Text(
                        stringResource(R.string.wallet_ownership_screenshot_instructions),
                        modifier = Modifier.fillMaxWidth(),
                        color = ThemeManager.secondary,
                        fontSize = 15.sp
                    )
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .border(1.dp, ThemeManager.surface1.copy(alpha = 0.3f), RoundedCornerShape(12.dp))
                            .clickable { picker.launch("image/*") }
                            .padding(20.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)
                    ) {
                        Text(
                            stringResource(R.string.wallet_ownership_screenshot_upload_title),
                            color = ThemeManager.primary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium
                        )
                        // The Uri's last path segment is shown once a file is picked. The prompt
                        // text is shown when there is no pick or the Uri has no path segment.
                        Text(
                            pickedUri?.lastPathSegment ?: stringResource(R.string.document_choose_from_device),
                            color = ThemeManager.secondary,
                            fontSize = 12.sp
                        )
                    }
                    error?.let {
                        Text(it, color = DiditColors.error, fontSize = 12.sp)
                    }
                }
            }
        }
    )
}

/**
 * The satoshi screen uses the same initiate, spinner and retry flow as the screenshot screen, but
 * it has no submitted state. After any verify attempt the form stays on screen.
 */
@Composable
internal fun SatoshiTestScreen(controller: WalletOwnershipController, chrome: WalletOwnershipChrome) {
    val scope = rememberCoroutineScope()
    var proof by remember { mutableStateOf<WalletProofInitiateResponse?>(null) }
    var initiating by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    // txid keeps the raw text as typed. It is trimmed both for the enabled check and for the value
    // sent: "  abc " is verified as "abc", and input of only spaces leaves the button disabled.
    var txid by remember { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val verifyFailedMessage = stringResource(R.string.wallet_ownership_satoshi_verify_failed)

    // Starts the satoshi test on the backend; a failure switches to the retry view.
    suspend fun initiate() {
        try {
            proof = WalletOwnershipApi.initiateProof(controller.baseUrl, controller.token, WalletProofMethod.SATOSHI_TEST)
            initiating = false
        } catch (e: Exception) {
            initiating = false
            failed = true
        }
    }

    LaunchedEffect(Unit) { initiate() }
    WalletOwnershipScaffold(
        chrome = chrome,
        footer = {
            if (!initiating && !failed) {
                PrimaryButton(
                    text = stringResource(R.string.wallet_ownership_satoshi_submit),
                    onClick = {
                        val currentProof = proof
                        if (currentProof != null) {
                            scope.launch {
                                submitting = true
                                error = null
                                try {
                                    // On success this screen only clears the loading flag, and the
                                    // form stays as it is.
                                    controller.verifySatoshiTest(currentProof, txid.trim())
                                } catch (e: Exception) {
                                    // Any verification failure shows the satoshi-specific message
                                    // rather than the generic error used by the other two screens.
                                    error = verifyFailedMessage
                                } finally {
                                    submitting = false
                                }
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = txid.trim().isNotEmpty(),
                    loading = submitting
                )
            }
        },
        content = {
            when {
                initiating -> Box(
                    modifier = Modifier.fillMaxWidth().padding(vertical = DiditDimensions.spacingXXL),
                    contentAlignment = Alignment.Center
                ) { CircularProgressIndicator(color = ThemeManager.button1) }
                failed -> InitiationError(onRetry = {
                    failed = false
                    initiating = true
                    scope.launch { initiate() }
                })
                else -> {
                    Text(
                        stringResource(R.string.wallet_ownership_satoshi_instructions),
                        modifier = Modifier.fillMaxWidth(),
                        color = ThemeManager.secondary,
                        fontSize = 15.sp
                    )
                    // The deposit address card is shown only when the initiate response carries
                    // one; if the field is null the card is left out.
                    proof?.depositAddress?.let {
                        WalletOwnershipValueCard(stringResource(R.string.wallet_ownership_satoshi_deposit_label), it)
                    }
                    // The expected amount card follows the same rule, so either card can appear
                    // without the other.
                    proof?.expectedAmount?.let {
                        WalletOwnershipValueCard(stringResource(R.string.wallet_ownership_satoshi_amount_label), it)
                    }
                    OutlinedTextField(
                        value = txid,
                        onValueChange = { txid = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Transaction ID") },
                        singleLine = true
                    )
                    // The verification error sits between the input and the waiting note and is
                    // cleared at the start of the next attempt.
                    error?.let {
                        Text(it, color = DiditColors.error, fontSize = 12.sp)
                    }
                    // The waiting note is always shown under the form in the ready state, whether
                    // or not an error is present.
                    Text(
                        stringResource(R.string.wallet_ownership_satoshi_waiting),
                        modifier = Modifier.fillMaxWidth(),
                        color = ThemeManager.secondary,
                        fontSize = 12.sp
                    )
                }
            }
        }
    )
}
