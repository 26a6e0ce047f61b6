package me.didit.sdk.features.idmethods

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.CountryIdMethods
import me.didit.sdk.models.session.SessionCurrentStep

/**
 * SHELL written with the document step so that DocumentSelectionScreen and IdMethodsStepView
 * compile: the state the step view reads, the callbacks DocumentSelectionScreen sets and [start]
 * keeping the country's configuration. The ID-lookup and wallet actions are left empty; the
 * ID-methods work fills them (and may retype the three callbacks with DocumentCoordinator).
 */
class IdMethodsCoordinator {
    private val _configuration = MutableStateFlow(IdMethodsConfiguration())
    val configuration: StateFlow<IdMethodsConfiguration> = _configuration.asStateFlow()
    val screen: StateFlow<IdMethodScreen> = MutableStateFlow(IdMethodScreen.Entry)
    val isSubmitting: StateFlow<Boolean> = MutableStateFlow(false)
    val lookupValues: StateFlow<Map<String, String>> = MutableStateFlow(emptyMap())
    val attemptsUsed: StateFlow<Int> = MutableStateFlow(0)
    val lookupFailure: StateFlow<LookupOutcome?> = MutableStateFlow(null)
    val authorizeUrl: StateFlow<String?> = MutableStateFlow(null)
    val reportedMaxAttempts: StateFlow<Int?> = MutableStateFlow(null)
    val lookupRetryAllowed: StateFlow<Boolean> = MutableStateFlow(false)

    /** A document type was picked among the methods. */
    var onDocumentSelected: ((IdVerificationMethod, DocumentType) -> Unit)? = null

    /** A method's reply moved the session on. */
    var onResponse: ((NextStepResponse) -> Unit)? = null

    /** The methods ended the step; the session is at the given step. */
    var onComplete: ((SessionCurrentStep) -> Unit)? = null

    fun start(entry: CountryIdMethods, countryCode: String, documentTypes: List<DocumentType>, canChangeCountry: Boolean) {
        _configuration.value = IdMethodsConfiguration(entry, countryCode, documentTypes, canChangeCountry)
    }

    fun onDisposeIdMethods() {}

    fun select(option: MethodOption) {}

    fun updateLookupValue(key: String, value: String) {}

    fun continueFromForm() {}

    fun continueToSelfieCapture() {}

    fun backToLookupForm() {}

    fun submitLookup(imageBase64: String) {}

    fun retryLookup() {}

    fun goToDocuments() {}

    fun didOpenWallet(providerId: String) {}

    fun startWalletSignIn(providerId: String) {}

    fun goToEntry() {}
}
