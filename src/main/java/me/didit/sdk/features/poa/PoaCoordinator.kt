package me.didit.sdk.features.poa

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.POADocumentType
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData

/**
 * Drives the proof-of-address step: the document type and country the session asks for (its step
 * data), the upload, and where the flow goes once the server took the document ([onAdvance] with
 * its reply, [onStep] with the step the session is already at). Back is offered only with [onBack].
 */
class PoaCoordinator(
    stepData: SessionStepData?,
    private val onAdvance: (NextStepResponse) -> Unit,
    private val onStep: (SessionCurrentStep) -> Unit,
    private val onBack: (() -> Unit)? = null,
) {
    val uploadManager = PoaUploadManager()

    private val _selectedDocumentType = MutableStateFlow(stepData?.poaDocumentType)
    val selectedDocumentType: StateFlow<POADocumentType?> = _selectedDocumentType.asStateFlow()

    private val _selectedCountryCode = MutableStateFlow(stepData?.poaCountry)
    val selectedCountryCode: StateFlow<String?> = _selectedCountryCode.asStateFlow()

    val canGoBack: Boolean
        get() = onBack != null

    fun goBack() {
        onBack?.invoke()
    }

    fun complete(response: NextStepResponse) = onAdvance(response)

    fun complete(step: SessionCurrentStep) = onStep(step)
}
