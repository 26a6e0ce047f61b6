/*
 * Draws the screen for the controller's current state: a step state gets that step's feature
 * screen, and every other state (start, error, done) gets a centred spinner on the theme
 * background. StepContent maps each supported SessionCurrentStep to its feature composable. Each
 * of those composables receives the same controller, so it can advance or fail the flow from
 * inside the screen. The three KYB steps share one screen that is told which step it is showing. A
 * step with no screen draws nothing and reports UnsupportedStep to the controller instead.
 */
package me.didit.sdk.ui.flow

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import me.didit.sdk.VerificationError
import me.didit.sdk.features.questionnaire.ui.QuestionnaireStep
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.theme.ThemeManager

/** The screen for the flow's current state. */
@Composable
internal fun VerificationFlow(controller: VerificationFlowController) {
    // key(state.id) gives each shown step its own composition. The controller raises the id on
    // every show, so showing the same step again drops the previous screen's remembered state
    // rather than reusing it.
    when (val state = controller.state) {
        is FlowState.Step -> key(state.id) { StepContent(state.step, controller) }
        else -> Box(
            Modifier.fillMaxSize().background(ThemeManager.background),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(color = ThemeManager.button1)
        }
    }
}

/** Each step's screen; a step without one ends the flow with an error. */
@Composable
private fun StepContent(step: SessionCurrentStep, controller: VerificationFlowController) {
    // In the else branch, a LaunchedEffect keyed on the step calls fail once for that step value,
    // not on every recomposition.
    when (step) {
        // Document step
        SessionCurrentStep.ID_VERIFICATION -> me.didit.sdk.features.document.ui.DocumentStep(controller)

        // Face
        SessionCurrentStep.FACE -> me.didit.sdk.features.face.ui.FaceStep(controller)

        // NFC
        SessionCurrentStep.NFC -> me.didit.sdk.features.nfc.ui.NfcStep(controller)

        // Proof of address
        SessionCurrentStep.PROOF_OF_ADDRESS -> me.didit.sdk.features.poa.ui.PoaStep(controller)

        // Questionnaire
        SessionCurrentStep.QUESTIONNAIRE -> QuestionnaireStep(controller)

        // KYB
        SessionCurrentStep.KYB_COMPANY_SEARCH, SessionCurrentStep.KYB_KEY_PEOPLE, SessionCurrentStep.KYB_DOCUMENTS ->
            me.didit.sdk.features.kyb.KybStep(controller, step)

        else -> LaunchedEffect(step) { controller.fail(VerificationError.UnsupportedStep(step.rawValue)) }
    }
}
