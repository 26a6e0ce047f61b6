/*
 * Attaches device-identification data from DeviceIdentifier to outgoing OkHttp requests, either as
 * headers, as a "fingerprint_v2" multipart part, or as a "fingerprint_v2" field merged into a JSON
 * map or JSON string. Every method skips its Context-dependent data when context is null, so the
 * calls are independent and need no order.
 */
package me.didit.sdk.core.network

import android.content.Context
import android.os.Build
import com.google.gson.Gson
import com.google.gson.JsonParser
import me.didit.sdk.core.utils.DeviceIdentifier
import okhttp3.MultipartBody
import okhttp3.Request

object DeviceFingerprintTransport {
    private val gson = Gson()

    fun addHeaders(
        builder: Request.Builder,
        context: Context?,
        fallbackDeviceId: String? = null,
    ): Request.Builder {
        // The Context-derived id wins; fallbackDeviceId is used only when context is null or
        // getDeviceId returns null.
        val v1DeviceId =
            context?.let(DeviceIdentifier::getDeviceId)
                ?: fallbackDeviceId

        // A blank or missing id adds neither header; otherwise the same value fills both
        // "device_id" and the legacy header.
        if (!v1DeviceId.isNullOrBlank()) {
            builder.addHeader("device_id", v1DeviceId)
            builder.addHeader("X-Didit-FP-Legacy", v1DeviceId)
        }

        if (!Build.MODEL.isNullOrBlank()) {
            builder.addHeader("X-Didit-Device-Model", Build.MODEL)
        }

        // Without a Context the builder returns here carrying at most the id and model headers.
        val resolvedContext = context ?: return builder
        builder.addHeader("X-Didit-PID", DeviceIdentifier.getPersistentDeviceId(resolvedContext))
        builder.addHeader("X-Didit-FP-V2", "1")
        builder.addHeader("X-Didit-FP-Hash", DeviceIdentifier.compositeHash())
        // SSAID and Widevine headers are added only when their lookups return non-null.
        DeviceIdentifier.ssaid(resolvedContext)?.let { builder.addHeader("X-Didit-SSAID", it) }
        DeviceIdentifier.widevineId()?.let { builder.addHeader("X-Didit-Widevine", it) }
        return builder
    }

    fun addMultipartPayload(builder: MultipartBody.Builder, context: Context?) {
        val resolvedContext = context ?: return
        builder.addFormDataPart("fingerprint_v2", payloadJson(resolvedContext))
    }

    fun enrichJsonPayload(payload: Map<String, Any?>, context: Context?): Map<String, Any?> {
        // An existing "fingerprint_v2" entry is kept, never overwritten; the plus operator builds
        // a new map, leaving the caller's map untouched.
        if (context == null || payload.containsKey("fingerprint_v2")) {
            return payload
        }
        return payload + ("fingerprint_v2" to DeviceIdentifier.makePayload(context))
    }

    fun enrichJsonString(body: String, context: Context?): String {
        if (context == null) {
            return body
        }
        return try {
            val element = JsonParser.parseString(body)
            // Arrays and primitives are returned as given, and malformed text is returned through
            // the catch; for an object body such as {"a":1}, the result is
            // {"a":1,"fingerprint_v2":{...}}, re-serialized by Gson.
            if (!element.isJsonObject) {
                body
            } else {
                val json = element.asJsonObject
                if (!json.has("fingerprint_v2")) {
                    json.add("fingerprint_v2", gson.toJsonTree(DeviceIdentifier.makePayload(context)))
                }
                gson.toJson(json)
            }
        } catch (e: Exception) {
            // Malformed JSON is sent unchanged
            body
        }
    }

    fun payloadJson(context: Context): String {
        return gson.toJson(DeviceIdentifier.makePayload(context))
    }
}
