/*
 * Picks what the NFC step shows: without an NFC adapter, the no-NFC screen, which offers skipping
 * only if the step data allows it. With one, it builds a single coordinator, starts the chip
 * reading and shows the scanning sheet bound to that coordinator.
 */
package me.didit.sdk.features.nfc.ui

import android.nfc.NfcAdapter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import me.didit.sdk.DiditSdk
import me.didit.sdk.features.nfc.NfcCoordinator
import me.didit.sdk.features.nfc.NfcManager
import me.didit.sdk.features.nfc.chip.NfcChipReader
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.flow.VerificationFlowController

/** The NFC step: the scanning sheet on a device with NFC, else the no-NFC screen. */
@Composable
internal fun NfcStep(controller: VerificationFlowController) {
    val context = LocalContext.current
    // Android gives a null default adapter when the device has no NFC; remember keeps this check
    // from running again on recomposition.
    val hasNfc = remember { NfcAdapter.getDefaultAdapter(context) != null }
    if (!hasNfc) {
        // Skipping is offered only when nfcAllowSkip is exactly true; missing step data counts as
        // false.
        NfcUnavailableScreen(
            currentFeatureIndex = controller.featureIndex(SessionCurrentStep.NFC),
            totalFeatures = controller.totalFeatures,
            allowSkip = DiditSdk.getSessionStepData()?.nfcAllowSkip == true,
            onClose = controller::close,
            onComplete = { controller.show(it) },
        )
        return
    }
    // Remembered so that the reader, manager and coordinator last across recompositions; a missing
    // base URL or token is passed as an empty string.
    val coordinator = remember {
        val reader = NfcChipReader(DiditSdk.configuration?.baseUrl.orEmpty(), DiditSdk.getSessionToken().orEmpty())
        NfcCoordinator(NfcManager(reader), onAdvanced = controller::advance, onCancelled = controller::close)
    }
    // Keyed on the coordinator, the reading starts once, and leaving the composition cancels it
    // with the effect.
    LaunchedEffect(coordinator) { coordinator.nfcManager.read() }
    NfcScanningSheet(coordinator)
}
