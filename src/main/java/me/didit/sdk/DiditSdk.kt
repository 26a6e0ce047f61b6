package me.didit.sdk

import android.content.Context
import me.didit.sdk.core.localization.SupportedLanguage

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

    /** Callers use both forms; both read the same context. */
    fun getApplicationContext(): Context? = appContext

    @get:JvmName("applicationContextValue")
    val applicationContext: Context?
        get() = appContext
}
