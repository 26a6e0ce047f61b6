package me.didit.sdk.core.utils

import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.ApiClient

/** The country the device is in, as the geolocation endpoint of the configured API sees it. */
object GeolocationManager {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _detectedCountry = MutableStateFlow<String?>(null)
    private val _detectionAttempted = MutableStateFlow(false)

    /** Alpha-2 code, or null until (or unless) a detection succeeds. */
    val detectedCountry: StateFlow<String?> = _detectedCountry.asStateFlow()
    val detectionAttempted: StateFlow<Boolean> = _detectionAttempted.asStateFlow()

    private fun config(): GeoAPIConfig? {
        val base = DiditSdk.configuration?.baseUrl ?: return null
        return GeoAPIConfig("${base.trimEnd('/')}/v3/geolocation/") { body ->
            runCatching { JsonParser.parseString(body).asJsonObject.get("country_code")?.asString }.getOrNull()
        }
    }

    /** Starts one detection in the background; a failure leaves [detectedCountry] null. */
    fun detectCountry() {
        _detectionAttempted.value = true
        val config = config() ?: return
        scope.launch {
            runCatching { config.extractCountry(ApiClient.getText(config.url)) }
                .getOrNull()
                ?.takeIf { it.length == 2 }
                ?.let { _detectedCountry.value = it.uppercase() }
        }
    }
}
