/*
 * Puts the proof-of-address upload screen into the verification flow, wiring its coordinator and
 * the close action to the flow controller.
 */
package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import me.didit.sdk.DiditSdk
import me.didit.sdk.features.poa.PoaCoordinator
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.flow.VerificationFlowController

/** The proof-of-address step of the verification flow: its upload screen. */
@Composable
internal fun PoaStep(controller: VerificationFlowController) {
    // With no onBack, the coordinator's canGoBack is false. Step data is read once, when the
    // coordinator is built.
    val coordinator = remember {
        PoaCoordinator(DiditSdk.getSessionStepData(), onAdvance = controller::advance, onStep = { controller.show(it) })
    }
    // The step number is the feature index plus one, so index 2 is shown as step 3.
    PoaUploadScreen(
        coordinator = coordinator,
        currentStep = controller.featureIndex(SessionCurrentStep.PROOF_OF_ADDRESS) + 1,
        totalSteps = controller.totalFeatures,
        onClose = controller::close,
    )
}
