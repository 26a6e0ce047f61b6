/*
 * Renders the screen for a device without NFC and, when skipping is allowed, asks the backend to
 * skip the NFC step as soon as the screen first appears. On first composition a coroutine reads
 * the session token and application context from DiditSdk, calls NfcApiClient.skipNfc, merges the
 * reply into the stored session step data through updateSessionFromResponse, and passes the next
 * step to onComplete. Two remembered states, isSkipping and skipError, link that coroutine to the
 * layout: a progress row shows while a skip is running, and a red error row appears after a
 * failure, with the skip button that runs the coroutine again. When allowSkip is false, no request
 * is made and only the explanation is shown.
 */
package me.didit.sdk.features.nfc.ui

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.nfc.NfcApiClient
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Shown when the device does not support NFC.
 * Auto-triggers skip flow if the workflow allows it.
 */
@Composable
internal fun NfcUnavailableScreen(
    currentFeatureIndex: Int,
    totalFeatures: Int,
    allowSkip: Boolean,
    onClose: (() -> Unit)? = null,
    onComplete: (SessionCurrentStep) -> Unit
) {
    // Drives the progress row and hides the bottom skip block. It is set true before the request
    // and reset to false on both success and failure.
    var isSkipping by remember { mutableStateOf(false) }
    // Message from the last failed auto-skip, where null hides the error row. It is cleared
    // whenever a skip starts.
    var skipError by remember { mutableStateOf<String?>(null) }
    // Each tap on the skip button counts up and so runs the skip effect again.
    var skipAttempt by remember { mutableIntStateOf(0) }

    // Auto-skip on appear, and again for each tap on the skip button
    LaunchedEffect(skipAttempt) {
        // Without permission to skip, the effect returns before touching state. isSkipping
        // therefore stays false, and neither the progress row nor the skip block is drawn, since
        // that block also requires allowSkip.
        if (!allowSkip) return@LaunchedEffect

        // Set before the network call so the spinner is visible and the skip button is gone for
        // the whole request.
        isSkipping = true; skipError = null

        try {
            // A missing token or context is raised as an exception so it reaches the same catch
            // path. For example, a missing token shows "No session token" as skipError.
            val sessionToken = DiditSdk.getSessionToken() ?: throw Exception("No session token")
            val context = DiditSdk.getApplicationContext() ?: throw Exception("No application context")

            val skipResponse = NfcApiClient.skipNfc(sessionToken, context)
            // The session data is updated before onComplete, so whatever handles the next step
            // sees the merged step data.
            updateSessionFromResponse(skipResponse)

            isSkipping = false
            onComplete(skipResponse.getNextStepEnum())

        } catch (e: Exception) {
            isSkipping = false
            // An exception with a null message falls back to the fixed "Skip failed" text, so the
            // error row always has something to show.
            skipError = e.message ?: "Skip failed"
            // Logging depends on SdkLogger, but the error is shown on screen either way.
            if (SdkLogger.isEnabled()) {
                Log.e("DiditSDK", "[NfcUnavailableScreen] Auto-skip failed: ${e.message}")
            }
        }
    }

    ScreenContainer {
        // The header takes a 1-based position: an index of 0 with 3 features reads as step 1 of 3.
        FeatureStepsHeader(currentFeatureIndex + 1, totalFeatures, onClose = onClose)

        // This spacer and the one below share the leftover height equally, which centres the
        // message column between the header and the bottom block.
        Spacer(Modifier.weight(1f))

        Column(
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXL),
            modifier = Modifier.padding(DiditDimensions.spacingLG),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Icon
            Text(
                text = "📱",
                fontSize = 48.sp,
                textAlign = TextAlign.Center
            )

            // Title
            Text(
                text = stringResource(R.string.nfc_not_supported_title),
                style = DiditTypography.title,
                color = ThemeManager.primary,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )

            // Description
            Text(
                text = stringResource(R.string.nfc_not_supported_description),
                style = DiditTypography.body,
                color = ThemeManager.secondary,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )

            // Skip error (show in addition to description)
            skipError?.let { error ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.Red.copy(alpha = 0.1f), RoundedCornerShape(DiditDimensions.radiusMedium))
                        .padding(DiditDimensions.spacingMD),
                    horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icon has no content description because the red text beside it carries
                    // the message.
                    Icon(
                        imageVector = Icons.Filled.Warning,
                        contentDescription = null,
                        tint = Color.Red
                    )
                    Text(error, style = DiditTypography.body, color = Color.Red)
                }
            }

            // Processing indicator
            if (isSkipping) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = ThemeManager.button1,
                        strokeWidth = 2.dp
                    )
                    Text(
                        text = stringResource(R.string.upload_processing),
                        style = DiditTypography.body,
                        color = ThemeManager.secondary
                    )
                }
            }
        }

        Spacer(Modifier.weight(1f))

        // Skip button (only if allowSkip)
        if (allowSkip && !isSkipping) {
            // Drawn only while skipping is allowed and idle, so after a failed auto-skip resets
            // isSkipping to false the button appears again.
            Column(
                verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
                modifier = Modifier.padding(DiditDimensions.spacingLG)
            ) {
                // A tap sends the skip request again; the effect hides this block and shows the
                // progress row while it runs.
                PrimaryButton(
                    text = stringResource(R.string.nfc_skip),
                    onClick = { skipAttempt++ },
                    enabled = !isSkipping
                )
                PoweredByView()
            }
        }
    }
}

/**
 * Merges the reply into the current step data with applyTo and stores the result. If no step data
 * is stored, nothing is written, but the caller still passes the next step to onComplete.
 */
private fun updateSessionFromResponse(response: NextStepResponse) {
    DiditSdk.getSessionStepData()?.let { current ->
        DiditSdk.updateSessionStepData(response.applyTo(current))
    }
}
