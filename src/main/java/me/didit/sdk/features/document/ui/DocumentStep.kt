/*
 * Shows the document step of the verification flow by rendering the screen that a
 * DocumentCoordinator names. The coordinator is remembered once, built from the controller's
 * feature count and the index of the ID verification feature. Its screen property picks the
 * composable, and each screen's callbacks go back into the coordinator, which moves to another
 * screen or hands over to the controller through advance or show. Closing from any screen goes
 * straight to the controller.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import me.didit.sdk.features.document.DocumentCoordinator
import me.didit.sdk.features.document.DocumentScreen
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.flow.VerificationFlowController

/** The document step of the verification flow: the screen its coordinator is at. */
@Composable
internal fun DocumentStep(controller: VerificationFlowController) {
    // Remembered without keys, so one coordinator survives recompositions and every screen below
    // talks to the same instance.
    val coordinator = remember {
        DocumentCoordinator(
            totalFeatures = controller.totalFeatures,
            currentFeatureIndex = controller.featureIndex(SessionCurrentStep.ID_VERIFICATION),
            onAdvance = controller::advance,
            onStep = { controller.show(it) },
        )
    }
    // The progress bar counts from one: a feature index of 2 shows step 3 of totalFeatures.
    val currentStep = coordinator.currentFeatureIndex + 1
    // Each screen starts afresh, e.g. the back side without the front's file.
    val screen = coordinator.screen
    key(screen) {
        when (screen) {
            // The selection screen gets the raw index, and the other screens get the one-based
            // step.
            DocumentScreen.Selection -> DocumentSelectionScreen(
                coordinator = coordinator,
                totalFeatures = coordinator.totalFeatures,
                currentFeatureIndex = coordinator.currentFeatureIndex,
                onClose = controller::close,
                onExit = controller::close,
            )
            is DocumentScreen.Upload -> DocumentUploadScreen(
                side = screen.side,
                country = coordinator.country,
                type = coordinator.documentType,
                uploadManager = coordinator.uploadManager,
                currentStep = currentStep,
                totalSteps = coordinator.totalFeatures,
                // The front is already with the server once the back is asked for.
                canGoBack = screen.side == DocumentUploadSide.FRONT,
                includesCameraScan = coordinator.includesCameraScan,
                onClose = controller::close,
                onSampleDocumentSelected = coordinator::didSelectSample,
                onBack = coordinator::backToSelection,
                onScanInstead = { coordinator.scanInstead(screen.side) },
                onUploadComplete = coordinator::didUpload,
                onAdvanced = coordinator::didAdvance,
                onNeedBack = coordinator::didNeedBack,
            )
            // The selection always sets both before a capture.
            is DocumentScreen.Capture -> {
                val country = coordinator.country
                val type = coordinator.documentType
                // If either is null, this branch draws nothing.
                if (country != null && type != null) {
                    DocumentCaptureScreen(
                        side = screen.side,
                        country = country,
                        type = type,
                        uploadManager = coordinator.uploadManager,
                        currentStep = currentStep,
                        totalSteps = coordinator.totalFeatures,
                        onClose = controller::close,
                        // The front is already with the server once the back is asked for.
                        onBack = if (screen.side == DocumentCaptureSide.FRONT) coordinator::backToSelection else null,
                        onCaptured = coordinator::didCapture,
                    )
                }
            }
            is DocumentScreen.QualityCheck -> DocumentQualityCheckScreen(
                side = screen.side,
                capturedDocument = screen.document,
                country = coordinator.country,
                type = coordinator.documentType,
                uploadManager = coordinator.uploadManager,
                currentStep = currentStep,
                totalSteps = coordinator.totalFeatures,
                onClose = controller::close,
                onRetry = coordinator::retake,
                onUploadComplete = coordinator::didUpload,
                onAdvanced = coordinator::didAdvance,
                onNeedBack = coordinator::didNeedBack,
            )
        }
    }
}
