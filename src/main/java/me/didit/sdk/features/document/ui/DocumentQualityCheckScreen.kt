/*
 * Shows one captured side of a document for review and, when the user confirms it, logs a capture
 * event and starts the upload. The screen collects the upload manager's status flow, and that
 * status controls the header's back action, whether the action buttons are shown, and the overlaid
 * status sheet. Confirm calls confirmDocument. It returns without doing anything if the type or
 * country code is missing; otherwise it records the event and then launches the upload on the
 * screen's coroutine scope. Every exit from the status sheet except retry resets the upload
 * manager before it hands control to the caller.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.didit.sdk.R
import me.didit.sdk.core.network.EventService
import me.didit.sdk.features.document.CapturedDocument
import me.didit.sdk.features.document.camera.ImageProcessor
import me.didit.sdk.features.document.components.DocumentUploadStatusSheet
import me.didit.sdk.features.document.upload.DocumentUploadManager
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.session.ImageCaptureMethod
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.components.ButtonSeparator
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/** Final review screen for a captured document. */
@Composable
fun DocumentQualityCheckScreen(
    side: DocumentCaptureSide,
    capturedDocument: CapturedDocument,
    country: Country?,
    type: DocumentType?,
    uploadManager: DocumentUploadManager,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    onRetry: () -> Unit,
    onUploadComplete: (NextStepResponse) -> Unit,
    onAdvanced: (SessionCurrentStep) -> Unit,
    onNeedBack: () -> Unit
) {
    // This scope is tied to the composition, so an upload launched from Confirm is cancelled if
    // the screen leaves composition while the upload is running.
    val scope = rememberCoroutineScope()
    // Each new status emission recomposes the screen, which updates the header, the button row and
    // the status sheet together.
    val uploadStatus by uploadManager.uploadStatus.collectAsState()
    // Keying on capturedDocument makes the resize run once per capture instead of on every
    // recomposition. It prefers displayImage and falls back to image, but the upload always sends
    // image.
    val displayBitmap = remember(capturedDocument) {
        val source = capturedDocument.displayImage ?: capturedDocument.image
        ImageProcessor.resizeForDisplay(source).asImageBitmap()
    }

    // The status sheet is declared after ScreenContainer inside this Box, so it is drawn on top of
    // the review content.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        ScreenContainer {
            // While an upload is loading, the back action is null instead of onRetry, so the
            // header cannot start a rescan in the middle of an upload.
            FeatureStepsHeader(
                currentStep = currentStep,
                totalSteps = totalSteps,
                onBack = if (uploadStatus.isLoading) null else onRetry,
                onClose = onClose
            )

            // The weight gives this column whatever height the header and the bottom action column
            // leave free. Its content scrolls when the text and image are taller than that.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(DiditDimensions.spacingLG),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(stringResource(R.string.document_quality_check_title), style = DiditTypography.title, color = ThemeManager.primary)
                Spacer(Modifier.height(DiditDimensions.spacingSM))
                Text(
                    stringResource(R.string.document_quality_check_description),
                    style = DiditTypography.body,
                    color = ThemeManager.secondary
                )
                Spacer(Modifier.height(DiditDimensions.spacingXL))
                // The frame's aspect ratio comes from the document type, with ID_CARD used when
                // type is null. Because matchHeightConstraintsFirst is false, the full width sets
                // the height, and Crop fills that frame without letterboxing.
                Image(
                    bitmap = displayBitmap,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(ImageProcessor.aspectRatio(type ?: DocumentType.ID_CARD), matchHeightConstraintsFirst = false)
                        .clip(RoundedCornerShape(DiditDimensions.radiusLarge))
                        .background(ThemeManager.surface2),
                    contentScale = ContentScale.Crop
                )
            }

            // This bottom column sits outside the scrolling area, so the separator, the buttons
            // and the footer stay visible.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(DiditDimensions.spacingLG),
                verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                ButtonSeparator()
                // The buttons appear only when the status is neither loading nor error. For
                // example, once isLoading is true the whole row is removed and only the sheet
                // offers actions.
                if (!uploadStatus.isLoading && !uploadStatus.isError) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Scan again uses the same onRetry callback as the header's back action
                        // and the sheet's retry.
                        SecondaryButton(
                            text = stringResource(R.string.document_quality_check_scan_again),
                            onClick = onRetry,
                            modifier = Modifier.weight(1f)
                        )
                        PrimaryButton(
                            text = stringResource(R.string.document_confirm),
                            onClick = {
                                confirmDocument(
                                    type = type,
                                    country = country,
                                    side = side,
                                    document = capturedDocument,
                                    scope = scope,
                                    uploadManager = uploadManager
                                )
                            },
                            modifier = Modifier.weight(1f)
                        )
                    }
                }
                PoweredByView()
            }
        }

        // The sheet shows the current status. Go back, finished and advanced each call
        // uploadManager.reset() before delegating, while retry passes straight to onRetry without
        // a reset.
        DocumentUploadStatusSheet(
            status = uploadStatus,
            side = side.statusSheetSide,
            onRetry = onRetry,
            onGoBack = {
                uploadManager.reset()
                onNeedBack()
            },
            onFinished = { next ->
                uploadManager.reset()
                onUploadComplete(next)
            },
            onAdvanced = { next ->
                uploadManager.reset()
                onAdvanced(next)
            }
        )
    }
}

/**
 * Runs synchronously on the click. It logs the event and then returns right after launching the
 * upload, so the upload's outcome reaches the UI only through the manager's status flow.
 */
private fun confirmDocument(
    type: DocumentType?,
    country: Country?,
    side: DocumentCaptureSide,
    document: CapturedDocument,
    scope: CoroutineScope,
    uploadManager: DocumentUploadManager
) {
    // If either the type or the country code is null, nothing is logged or uploaded, and the
    // screen shows no visible change.
    val resolvedType = type ?: return
    val resolvedCountry = country?.code ?: return
    // The event is recorded with success set to true before the upload has started, so it reflects
    // the confirmation rather than the upload result. isFront is true only for the FRONT side.
    EventService.documentCaptured(
        isFront = side == DocumentCaptureSide.FRONT,
        captureData = document.captureData,
        fileHash = document.fileHash,
        videoSegmentsCount = document.videoSegments.size,
        step = SessionEventStep.DOCUMENT_QUALITY_CHECK,
        success = true,
        additionalInfo = mapOf(
            "is_error" to false,
            "document_side" to side.name.lowercase(Locale.ROOT),
            "has_front_image" to (document.frontCameraImage != null)
        )
    )
    // The upload runs in the composition scope. isBackSide is derived separately and is true only
    // for BACK, and the front camera image and video segments are passed along unchanged.
    scope.launch {
        uploadManager.uploadDocument(
            image = document.image,
            type = resolvedType,
            country = resolvedCountry,
            captureMethod = ImageCaptureMethod.CAMERA_SCAN,
            isBackSide = side == DocumentCaptureSide.BACK,
            frontCameraImage = document.frontCameraImage,
            videoSegments = document.videoSegments
        )
    }
}
