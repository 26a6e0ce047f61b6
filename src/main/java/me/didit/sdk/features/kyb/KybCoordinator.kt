package me.didit.sdk.features.kyb

import android.util.Log
import java.io.File
import java.util.WeakHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.network.ApiException
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.kyb.KybCheckResponse
import me.didit.sdk.models.kyb.KybDocumentsResponse
import me.didit.sdk.models.kyb.KybKeyPersonInput
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData
import me.didit.sdk.ui.flow.VerificationFlowController

/**
 * State and actions of the KYB steps (company search, key people, documents) of one verification.
 * Each action that ends a step moves the flow on to the step the server names.
 */
class KybCoordinator internal constructor(private val flow: VerificationFlowController) {
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    private val _sessionData = MutableStateFlow(DiditSdk.getSessionStepData())
    val sessionData: StateFlow<SessionStepData?> = _sessionData.asStateFlow()

    private val _kybCheck = MutableStateFlow<KybCheckResponse?>(null)
    val kybCheck: StateFlow<KybCheckResponse?> = _kybCheck.asStateFlow()

    // The last search run; empty until one runs.
    private val _searchCompanyName = MutableStateFlow("")
    val searchCompanyName: StateFlow<String> = _searchCompanyName.asStateFlow()
    private val _searchRegistrationNumber = MutableStateFlow("")
    val searchRegistrationNumber: StateFlow<String> = _searchRegistrationNumber.asStateFlow()
    private val _searchCountry = MutableStateFlow<String?>(null)
    val searchCountry: StateFlow<String?> = _searchCountry.asStateFlow()

    private val shownSteps = mutableListOf<SessionCurrentStep>()
    private val approvedGroups = mutableSetOf<String>()

    val sessionStepData: SessionStepData? get() = DiditSdk.getSessionStepData()

    /** Countries (alpha-2 or alpha-3) the company may be registered in; empty means any. */
    val acceptedCountries: List<String> get() = sessionStepData?.kybAcceptedCountries.orEmpty()

    fun clearError() {
        _errorMessage.value = null
    }

    fun setError(message: String) {
        _errorMessage.value = message
    }

    /** [countryCode] as [buildSearchCountryCode] makes it; a found company leads to the next step. */
    suspend fun searchCompany(countryCode: String, name: String, registrationNumber: String) {
        _searchCountry.value = countryCode
        _searchCompanyName.value = name
        _searchRegistrationNumber.value = registrationNumber
        runAction(notFoundMessage = R.string.kyb_search_no_results) {
            val reply = KybApi.searchCompany(countryCode, name, registrationNumber)
            _kybCheck.value = reply.kybCheck
            flow.advance(NextStepResponse(reply.nextStep, reply.stepData))
        }
    }

    /** Reloads the session's step data and the registry's check for [step]; a failure keeps both. */
    suspend fun refreshSession(step: String) {
        val reply = try {
            KybApi.stepState(step)
        } catch (e: ApiException) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[Kyb] Refresh of $step failed: ${e.message}")
            return
        }
        reply.stepData?.let {
            DiditSdk.updateSessionStepData(it)
            _sessionData.value = it
        }
        reply.kybCheck?.let { _kybCheck.value = it }
    }

    suspend fun submitKeyPeople(people: List<KybKeyPersonInput>) {
        runAction { flow.advance(KybApi.submitKeyPeople(people)) }
    }

    fun getRequiredDocumentGroups(): List<String> = sessionStepData?.kybDocumentSubtypeConfig?.keys?.toList().orEmpty()

    /**
     * Uploads [files] for the first group not yet approved. Once the server has every group it
     * names the next step, and the flow moves on.
     */
    suspend fun uploadDocuments(files: List<File>): Result<KybDocumentsResponse> {
        val group = getRequiredDocumentGroups().firstOrNull { it !in approvedGroups }
        _isLoading.value = true
        return try {
            val reply = KybApi.uploadDocuments(group, files)
            reply.documentGroups?.forEach { (key, status) -> if (status.approved > 0) approvedGroups += key }
            if (reply.nextStep != null) flow.advance(NextStepResponse(reply.nextStep, reply.stepData))
            Result.success(reply)
        } catch (e: ApiException) {
            Result.failure(e)
        } finally {
            _isLoading.value = false
        }
    }

    /** Shows the KYB step shown before the current one, if any. */
    fun goBack() {
        if (shownSteps.size < 2) return
        clearError()
        shownSteps.removeAt(shownSteps.lastIndex)
        flow.show(shownSteps.last())
    }

    internal fun onStepShown(step: SessionCurrentStep) {
        if (shownSteps.lastOrNull() != step) shownSteps += step
        _sessionData.value = DiditSdk.getSessionStepData()
    }

    /** Runs [action] as loading; a failure becomes the error message ([notFoundMessage] for a 404). */
    private suspend fun runAction(notFoundMessage: Int? = null, action: suspend () -> Unit) {
        _errorMessage.value = null
        _isLoading.value = true
        try {
            action()
        } catch (e: ApiException) {
            val context = DiditSdk.getApplicationContext()
            _errorMessage.value = if (e is ApiException.NotFound && notFoundMessage != null && context != null) {
                context.getString(notFoundMessage)
            } else {
                e.message
            }
        } finally {
            _isLoading.value = false
        }
    }

    internal companion object {
        private val byFlow = WeakHashMap<VerificationFlowController, KybCoordinator>()

        /** One coordinator per verification, so the KYB steps share their state. */
        fun of(flow: VerificationFlowController): KybCoordinator =
            synchronized(byFlow) { byFlow.getOrPut(flow) { KybCoordinator(flow) } }
    }
}
