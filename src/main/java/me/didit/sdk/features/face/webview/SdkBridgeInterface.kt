package me.didit.sdk.features.face.webview

import android.util.Log
import android.webkit.JavascriptInterface

import me.didit.sdk.core.utils.SdkLogger

import org.json.JSONObject

/**
 * JavaScript Interface bridge for receiving messages from the WebView.
 *
 * - Parses the `event` field from the JSON payload
 * - Passes a non-empty event string to the callback
 */
internal class SdkBridgeInterface(
    private val onMessage: (String) -> Unit
) {
    /**
     * Without this annotation the WebView does not expose the method to page JavaScript.
     */
    @JavascriptInterface
    fun postMessage(message: String) {
        try {
            val json = JSONObject(message)
            // A missing event field becomes an empty string, and that message is dropped.
            val event = json.optString("event", "")
            if (event.isNotEmpty()) {
                onMessage(event)
            }
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) {
                Log.w("DiditSDK", "[SdkBridge] Failed to parse message: $message")
            }
        }
    }
}
