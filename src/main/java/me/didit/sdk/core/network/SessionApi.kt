/*
 * Reads the session and posts analytics events through ApiClient, parsing the replies into the raw
 * classes declared here.
 */
package me.didit.sdk.core.network

import com.google.gson.annotations.SerializedName
import me.didit.sdk.models.session.SessionStepData
import me.didit.sdk.models.session.WhiteLabelCustomizationRaw

/** The session as `GET {base}/v3/session/{token}/` returns it. */
internal data class SessionResponseRaw(
    @SerializedName("session_id") val sessionId: String = "",
    @SerializedName("status") val status: String? = null,
    @SerializedName("current_step") val currentStep: String? = null,
    @SerializedName("steps") val steps: List<String> = emptyList(),
    @SerializedName("step_data") val stepData: SessionStepData? = null,
    @SerializedName("customization") val customization: WhiteLabelCustomizationRaw? = null,
)

/**
 * The reply to an event post; received stays 0 when the field is absent.
 */
internal data class EventAckRaw(
    @SerializedName("received") val received: Int = 0,
)

/** The session itself and its event log. */
internal object SessionApi {
    /**
     * Takes an explicit token instead of the running one; the empty path gives
     * {base}/v3/session/{token}/.
     */
    suspend fun session(token: String): SessionResponseRaw =
        ApiClient.get(ApiClient.sessionUrl(token = token), SessionResponseRaw::class.java)

    /**
     * Posts to the running session's events/ path; postJson adds the fingerprint and integrity
     * fields to payload.
     */
    suspend fun sendEvent(payload: Map<String, Any?>): EventAckRaw =
        ApiClient.postJson(ApiClient.sessionUrl("events/"), payload, EventAckRaw::class.java)
}
