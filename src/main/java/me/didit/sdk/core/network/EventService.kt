/*
 * Records session analytics: each public method assembles an event name, an optional step and
 * component, and a data map, and hands them to send. send drops the event when no verification is
 * configured or running; otherwise it posts it through SessionApi.sendEvent on a background scope
 * and logs, rather than rethrows, any failure. sha256Hash gives callers the hex hash that
 * documentCaptured and documentUploaded carry.
 */
package me.didit.sdk.core.network

import android.util.Log
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep

/**
 * Session analytics: each call posts one event to the session's event log in the background.
 * Nothing is sent outside a running verification, and a failed send is dropped.
 */
internal object EventService {
    /**
     * SupervisorJob keeps one failed send from cancelling the scope and every later send.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Entries in data override button_text, since the right-hand map wins in a map sum; the same
     * holds for the fixed keys of the other events.
     */
    fun buttonClicked(
        component: SessionEventComponent,
        stepName: SessionEventStep,
        buttonText: String,
        data: Map<String, Any?> = emptyMap(),
    ) = send("BUTTON_CLICKED", stepName, component, mapOf("button_text" to buttonText) + data)

    fun documentCaptured(
        isFront: Boolean,
        captureData: Any?,
        fileHash: String?,
        videoSegmentsCount: Int,
        step: SessionEventStep,
        success: Boolean,
        additionalInfo: Map<String, Any?> = emptyMap(),
    ) = send(
        "DOCUMENT_CAPTURED", step, SessionEventComponent.DOCUMENT_CAMERA,
        mapOf(
            "is_front" to isFront,
            "capture_data" to captureData,
            "file_hash" to fileHash,
            "video_segments_count" to videoSegmentsCount,
            "success" to success,
        ) + additionalInfo,
    )

    /**
     * Only the size of data is sent, not its bytes.
     */
    fun documentUploaded(isFront: Boolean, data: ByteArray, hash: String, mimeType: String) = send(
        "DOCUMENT_UPLOADED", null, null,
        mapOf("is_front" to isFront, "size_bytes" to data.size, "file_hash" to hash, "mime_type" to mimeType),
    )

    /**
     * Lowercase hex, two digits per byte: 64 characters for any input.
     */
    fun sha256Hash(data: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }

    fun cameraErrorLog(
        event: String,
        step: SessionEventStep,
        component: SessionEventComponent,
        error: String? = null,
        additionalData: Map<String, Any?> = emptyMap(),
    ) = send(event, step, component, mapOf("error" to error) + additionalData)

    private fun send(event: String, step: SessionEventStep?, component: SessionEventComponent?, data: Map<String, Any?>) {
        // Checked when the event is raised; the session URL itself is resolved later, when the
        // coroutine runs.
        if (DiditSdk.configuration == null || DiditSdk.getSessionToken() == null) return
        // Step and component are sent as their lowercased names, or null when absent, as for
        // DOCUMENT_UPLOADED.
        val payload = mapOf(
            "event" to event,
            "step" to step?.name?.lowercase(),
            "component" to component?.name?.lowercase(),
            "data" to data,
        )
        scope.launch {
            try {
                SessionApi.sendEvent(payload)
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) Log.w("DiditSDK", "[EventService] $event not sent: ${e.message}")
            }
        }
    }
}
