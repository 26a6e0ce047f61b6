/*
 * Chooses the KYB screen for the current step and wires it to the verification's shared
 * KybCoordinator. The coordinator comes from KybCoordinator.of, so company search, key people and
 * documents all see the same state. It is told about each step shown, so its goBack can return to
 * the previous one. Steps that are not KYB render nothing.
 */
package me.didit.sdk.features.kyb

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import me.didit.sdk.features.kyb.ui.CompanySearchScreen
import me.didit.sdk.features.kyb.ui.DocumentUploadScreen
import me.didit.sdk.features.kyb.ui.KeyPeopleConfirmationScreen
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.flow.VerificationFlowController

/** The screen of a KYB [step]; the verification's KYB steps share one [KybCoordinator]. */
@Composable
internal fun KybStep(controller: VerificationFlowController, step: SessionCurrentStep) {
    // Keyed on controller and step, so onStepShown runs once per step change rather than on every
    // recomposition; onStepShown also ignores a repeat of the last step it recorded.
    val coordinator = remember(controller, step) { KybCoordinator.of(controller).also { it.onStepShown(step) } }
    val currentStep = controller.featureIndex(step) + 1
    val totalSteps = controller.totalFeatures
    when (step) {
        SessionCurrentStep.KYB_COMPANY_SEARCH ->
            CompanySearchScreen(coordinator, currentStep, totalSteps, onClose = controller::close)
        SessionCurrentStep.KYB_KEY_PEOPLE ->
            KeyPeopleConfirmationScreen(coordinator, currentStep, totalSteps, onClose = controller::close)
        SessionCurrentStep.KYB_DOCUMENTS ->
            DocumentUploadScreen(coordinator, currentStep, totalSteps, onClose = controller::close)
        else -> Unit
    }
}
