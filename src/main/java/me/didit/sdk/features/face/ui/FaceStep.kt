package me.didit.sdk.features.face.ui

import androidx.compose.runtime.Composable
import me.didit.sdk.DiditSdk
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.flow.VerificationFlowController

/** The face step: the active-liveness page where the session asks for it, else the selfie. */
@Composable
internal fun FaceStep(controller: VerificationFlowController) {
    val currentStep = controller.featureIndex(SessionCurrentStep.FACE) + 1
    if (DiditSdk.getSessionStepData()?.faceActiveLiveness == true) {
        ActiveLivenessScreen(currentStep, controller.totalFeatures, onClose = controller::close, onAdvance = controller::advance)
    } else {
        SelfieCaptureScreen(currentStep, controller.totalFeatures, onClose = controller::close, onAdvance = controller::advance)
    }
}
