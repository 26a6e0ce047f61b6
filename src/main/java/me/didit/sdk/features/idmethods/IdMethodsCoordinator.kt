package me.didit.sdk.features.idmethods

import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.ApiException
import me.didit.sdk.core.network.SessionApi
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.CountryIdMethods
import me.didit.sdk.models.session.SessionCurrentStep

/**
 * Drives the ID-methods step of one country: which screen shows, the lookup form's values and
 * attempts, the wallet sign-in. Where each outcome leads is [IdMethodsModel]'s rule; the server
 * is reached through [IdMethodsApiClient].
 */
class IdMethodsCoordinator {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** The running lookup submit, wallet start or wallet status poll. */
    private var job: Job? = null

    private val _configuration = MutableStateFlow(IdMethodsConfiguration())
    val configuration: StateFlow<IdMethodsConfiguration> = _configuration.asStateFlow()

    private val _screen = MutableStateFlow<IdMethodScreen>(IdMethodScreen.Entry)
    val screen: StateFlow<IdMethodScreen> = _screen.asStateFlow()

    private val _isSubmitting = MutableStateFlow(false)
    val isSubmitting: StateFlow<Boolean> = _isSubmitting.asStateFlow()

    private val _lookupValues = MutableStateFlow<Map<String, String>>(emptyMap())
    val lookupValues: StateFlow<Map<String, String>> = _lookupValues.asStateFlow()

    private val _attemptsUsed = MutableStateFlow(0)
    val attemptsUsed: StateFlow<Int> = _attemptsUsed.asStateFlow()

    /** Why the last lookup failed; null before one failed and after a match. */
    private val _lookupFailure = MutableStateFlow<LookupOutcome?>(null)
    val lookupFailure: StateFlow<LookupOutcome?> = _lookupFailure.asStateFlow()

    private val _authorizeUrl = MutableStateFlow<String?>(null)
    val authorizeUrl: StateFlow<String?> = _authorizeUrl.asStateFlow()

    /** The allowance the server last reported, which overrides the country's `max_attempts`. */
    private val _reportedMaxAttempts = MutableStateFlow<Int?>(null)
    val reportedMaxAttempts: StateFlow<Int?> = _reportedMaxAttempts.asStateFlow()

    private val _lookupRetryAllowed = MutableStateFlow(false)
    val lookupRetryAllowed: StateFlow<Boolean> = _lookupRetryAllowed.asStateFlow()

    /** A document type was picked among the methods. */
    var onDocumentSelected: ((IdVerificationMethod, DocumentType) -> Unit)? = null

    /** A method's reply moved the session on. */
    var onResponse: ((NextStepResponse) -> Unit)? = null

    /** The methods ended the step; the session is at the given step. */
    var onComplete: ((SessionCurrentStep) -> Unit)? = null

    private val entry: CountryIdMethods get() = _configuration.value.entry
    private val documentTypes: List<DocumentType> get() = _configuration.value.documentTypes

    /** Starts afresh for [countryCode]: nothing entered, no attempt used, the first screen of its methods. */
    fun start(entry: CountryIdMethods, countryCode: String, documentTypes: List<DocumentType>, canChangeCountry: Boolean) {
        cancelJob()
        val configuration = IdMethodsConfiguration(entry, countryCode, documentTypes, canChangeCountry)
        _configuration.value = configuration
        _lookupValues.value = emptyMap()
        _attemptsUsed.value = 0
        _lookupFailure.value = null
        _authorizeUrl.value = null
        _reportedMaxAttempts.value = null
        _lookupRetryAllowed.value = false
        // A lone document option (null) has nothing to pick here either: the list shows it.
        val initial = IdMethodsModel.initialScreen(configuration.groups(), canChangeCountry) ?: IdMethodScreen.Entry
        if (initial is IdMethodScreen.WalletLaunch) startWalletSignIn(initial.providerId) else _screen.value = initial
    }

    /** The screen left: a submit or a poll still running is dropped. */
    fun onDisposeIdMethods() = cancelJob()

    fun select(option: MethodOption) {
        when (option) {
            is MethodOption.Document -> onDocumentSelected?.invoke(IdVerificationMethod.DOCUMENT, option.documentType)
            is MethodOption.IdLookup -> _screen.value = IdMethodsModel.screenForOption(option)
            // A coming-soon wallet has nothing to start.
            is MethodOption.Wallet -> if (!option.provider.isComingSoon) startWalletSignIn(option.provider.id)
        }
    }

    fun updateLookupValue(key: String, value: String) {
        _lookupValues.value = _lookupValues.value + (key to value)
    }

    /** On to the selfie once every field takes its value; the form shows what is wrong otherwise. */
    fun continueFromForm() {
        val errors = IdLookupValidators.validate(_configuration.value.lookupFields(), _lookupValues.value)
        if (errors.isEmpty()) _screen.value = IdMethodScreen.LookupSelfieIntro
    }

    fun continueToSelfieCapture() {
        _screen.value = IdMethodScreen.LookupSelfie
    }

    fun backToLookupForm() {
        _screen.value = IdMethodScreen.LookupForm
    }

    /** Sends the form's values with the selfie; one submit at a time. */
    fun submitLookup(imageBase64: String) {
        if (_isSubmitting.value) return
        val configuration = _configuration.value
        val values = configuration.lookupFields().associate { it.key to _lookupValues.value[it.key].orEmpty().trim() }
        _isSubmitting.value = true
        job = scope.launch {
            try {
                when (val response = IdMethodsApiClient.submitLookup(configuration.countryCode, values, imageBase64)) {
                    is IdLookupResponse.Attempt -> didAttemptLookup(response.result)
                    is IdLookupResponse.StepAdvanced -> onResponse?.invoke(response.response)
                    // Settled later: the step is over for this device.
                    is IdLookupResponse.Pending -> complete(null)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                log("Lookup failed: ${e.message}")
                val attempts = _attemptsUsed.value
                val reported = _reportedMaxAttempts.value
                _lookupFailure.value = LookupOutcome.PROVIDER_ERROR
                _lookupRetryAllowed.value = IdMethodsModel.canRetryLookup(entry, attempts, reported)
                _screen.value = IdMethodsModel.screenAfterLookupFailure(entry, documentTypes, attempts, reported)
            } finally {
                _isSubmitting.value = false
            }
        }
    }

    private suspend fun didAttemptLookup(result: IdLookupResult) {
        val attempts = result.attemptsUsed ?: _attemptsUsed.value
        _attemptsUsed.value = attempts
        _reportedMaxAttempts.value = result.maxAttempts
        _lookupFailure.value = result.outcome.takeIf { it != LookupOutcome.MATCH }
        _lookupRetryAllowed.value = IdMethodsModel.canRetryAfterLookup(entry, result.nextAction, attempts, result.maxAttempts)
        when (val destination = IdMethodsModel.screenAfterLookup(entry, documentTypes, result.nextAction, attempts, result.maxAttempts)) {
            IdMethodDestination.Complete -> complete(result.nextStep)
            is IdMethodDestination.Screen -> _screen.value = destination.screen
        }
    }

    /** Back to the form with what was entered, for another attempt. */
    fun retryLookup() {
        _lookupFailure.value = null
        _screen.value = IdMethodScreen.LookupForm
    }

    fun goToDocuments() {
        cancelJob()
        _screen.value = IdMethodScreen.DocumentChooser
    }

    /** The wallet page was opened: wait there for the provider's answer. */
    fun didOpenWallet(providerId: String) {
        cancelJob()
        _screen.value = IdMethodScreen.WalletWaiting(providerId)
        // The poll waits off the main thread; each answer is handled on it.
        job = scope.launch(Dispatchers.IO) {
            while (isActive) {
                val status = try {
                    IdMethodsApiClient.walletStatus(providerId)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A failed poll is asked again.
                    log("Wallet status failed: ${e.message}")
                    null
                }
                if (status != null && status.nextAction != WalletNextAction.WAIT) {
                    withContext(Dispatchers.Main) { didFinishWallet(providerId, status) }
                    return@launch
                }
                delay(WALLET_POLL_INTERVAL_MS)
            }
        }
    }

    private suspend fun didFinishWallet(providerId: String, status: WalletSignInStatus) {
        when (val destination = IdMethodsModel.screenAfterWallet(entry, documentTypes, status.nextAction, providerId)) {
            IdMethodDestination.Complete -> try {
                complete(status.nextStep)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                log("Session unavailable: ${e.message}")
                _screen.value = IdMethodsModel.screenAfterWalletStartFailure(providerId)
            }
            is IdMethodDestination.Screen -> _screen.value = destination.screen
        }
    }

    /** Asks the server for the provider's authorize URL and shows the launch screen meanwhile. */
    fun startWalletSignIn(providerId: String) {
        cancelJob()
        _authorizeUrl.value = null
        _screen.value = IdMethodScreen.WalletLaunch(providerId)
        job = scope.launch {
            try {
                _authorizeUrl.value = IdMethodsApiClient.startWalletSignIn(providerId, _configuration.value.countryCode)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                log("Wallet sign-in did not start: ${e.message}")
                _screen.value = IdMethodsModel.screenAfterWalletStartFailure(providerId)
            }
        }
    }

    fun goToEntry() {
        cancelJob()
        _screen.value = IdMethodScreen.Entry
    }

    /** The step ended at [nextStep]; without one, the session says where it is. */
    private suspend fun complete(nextStep: String?) {
        val step = nextStep ?: SessionApi.session(DiditSdk.getSessionToken() ?: throw ApiException.Network("No session token")).currentStep
        onComplete?.invoke(SessionCurrentStep.fromRaw(step))
    }

    private fun cancelJob() {
        job?.cancel()
        job = null
        _isSubmitting.value = false
    }

    private fun log(message: String) {
        if (SdkLogger.isEnabled) {
            Log.e("DiditSDK", "[IdMethods] $message")
        }
    }

    private companion object {
        const val WALLET_POLL_INTERVAL_MS = 2_000L
    }
}
