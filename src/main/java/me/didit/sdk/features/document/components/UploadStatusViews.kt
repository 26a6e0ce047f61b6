/*
 * Composables that show the state of a document upload. UploadInlineStatusView draws a one-line
 * spinner or error under a card. DocumentUploadStatusSheet does two things: it draws a blocking
 * bottom sheet for the loading and error states, and, through an effect keyed on the status, it
 * hands the Success, NeedBack and Advanced states to its callbacks. DocumentSide only picks which
 * uploading text the sheet shows.
 */
package me.didit.sdk.features.document.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.features.document.upload.UploadStatusState
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/** A side of a document, as the upload status names it. */
enum class DocumentSide { FRONT, BACK }

/** A line under an upload card: a spinner with [loadingMessage] while uploading, the reason of a failure. */
@Composable
fun UploadInlineStatusView(status: UploadStatusState, loadingMessage: String) {
    // Only Loading and Error draw anything; every other status leaves this line empty. An Error
    // without a message falls back to the generic upload-failed string.
    when (status) {
        is UploadStatusState.Loading -> Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(modifier = Modifier.size(DiditDimensions.iconMedium), color = ThemeManager.button1, strokeWidth = 2.dp)
            Text(text = loadingMessage, style = DiditTypography.body, color = ThemeManager.secondary)
        }
        is UploadStatusState.Error -> Text(
            text = status.message ?: stringResource(R.string.document_upload_failed),
            modifier = Modifier.fillMaxWidth(),
            style = DiditTypography.body,
            color = ThemeManager.semanticError,
        )
        else -> Unit
    }
}

/**
 * The upload of a reviewed [side] over its screen: a sheet with a spinner while uploading, or the
 * reason of a failure with a retry; the server's answer is handed on at once ([onFinished] for the
 * next step, [onGoBack] for the back side, [onAdvanced] for a session already past this step).
 */
@Composable
fun DocumentUploadStatusSheet(
    status: UploadStatusState,
    side: DocumentSide,
    onRetry: () -> Unit,
    onGoBack: () -> Unit,
    onFinished: (NextStepResponse) -> Unit,
    onAdvanced: (SessionCurrentStep) -> Unit,
) {
    // Keyed on status, the effect starts again only when the status changes by equality. Each of
    // the three handed-on states therefore reaches its callback once per change, after
    // composition, and a recomposition with an equal status does not call the callbacks again.
    LaunchedEffect(status) {
        when (status) {
            is UploadStatusState.Success -> onFinished(status.response)
            is UploadStatusState.NeedBack -> onGoBack()
            is UploadStatusState.Advanced -> onAdvanced(status.nextStep)
            else -> Unit
        }
    }
    // The effect above is set up before this return, so Success, NeedBack and Advanced are still
    // handed on while nothing is drawn for them.
    if (!status.isLoading && !status.isError) return
    // The scrim fills the whole screen with 40% black and places the sheet at its bottom centre.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.4f))
            // The scrim takes the taps meant for the screen below.
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
        contentAlignment = Alignment.BottomCenter,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(ThemeManager.background, RoundedCornerShape(topStart = DiditDimensions.radiusLarge, topEnd = DiditDimensions.radiusLarge))
                .padding(DiditDimensions.spacingXL),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
        ) {
            // Past the return the status is loading or error, so the else branch is the loading
            // sheet.
            if (status is UploadStatusState.Error) {
                Text(text = stringResource(R.string.upload_error_title), style = DiditTypography.headline, color = ThemeManager.primary)
                Text(
                    text = status.message ?: stringResource(R.string.document_upload_failed),
                    style = DiditTypography.body,
                    color = ThemeManager.secondary,
                )
                // The sheet stays up after the tap; it goes only once the status passed in changes
                // to one that is neither loading nor error.
                PrimaryButton(text = stringResource(R.string.common_try_again), onClick = onRetry)
            } else {
                CircularProgressIndicator(color = ThemeManager.button1)
                // Only BACK picks the back-side text; FRONT uses the front text.
                Text(
                    text = stringResource(
                        if (side == DocumentSide.BACK) R.string.document_uploading_back else R.string.document_uploading_front
                    ),
                    style = DiditTypography.body,
                    color = ThemeManager.primary,
                )
            }
        }
    }
}
