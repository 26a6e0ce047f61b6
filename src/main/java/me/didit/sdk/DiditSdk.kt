package me.didit.sdk

import android.content.Context
import android.content.Intent
import me.didit.sdk.core.localization.SupportedLanguage
import me.didit.sdk.models.session.SessionStepData
import me.didit.sdk.ui.flow.VerificationActivity

/** The SDK's entry point and the state of the running verification. */
object DiditSdk {
    /**
     * @property baseUrl Base URL of the verification API; every client builds its URLs from it.
     * @property languageLocale Language of the SDK's screens; null follows the device.
     */
    data class Configuration(
        val baseUrl: String,
        val languageLocale: SupportedLanguage? = null,
    )

    var configuration: Configuration? = null
        private set

    private var appContext: Context? = null
    private var sessionToken: String? = null
    private var sessionStepData: SessionStepData? = null
    private var onResult: ((VerificationResult) -> Unit)? = null

    /**
     * Starts the verification of the session [sessionToken]: the SDK shows each step the server
     * asks for and reports the outcome to [onResult] once.
     */
    fun startVerification(
        context: Context,
        sessionToken: String,
        configuration: Configuration,
        onResult: (VerificationResult) -> Unit,
    ) {
        appContext = context.applicationContext
        this.configuration = configuration
        this.sessionToken = sessionToken
        this.sessionStepData = null
        this.onResult = onResult
        context.startActivity(
            Intent(context, VerificationActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /** Callers use both forms; both read the same context. */
    fun getApplicationContext(): Context? = appContext

    @get:JvmName("applicationContextValue")
    val applicationContext: Context?
        get() = appContext

    fun getSessionToken(): String? = sessionToken

    fun getSessionStepData(): SessionStepData? = sessionStepData

    fun updateSessionStepData(data: SessionStepData) {
        sessionStepData = data
    }

    /** Hands [result] to the host's callback; only the first result of a start is delivered. */
    internal fun deliver(result: VerificationResult) {
        val callback = onResult ?: return
        onResult = null
        callback(result)
    }
}
