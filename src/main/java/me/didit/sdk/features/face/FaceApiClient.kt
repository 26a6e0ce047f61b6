package me.didit.sdk.features.face

import android.content.Context
import me.didit.sdk.core.network.ApiClient
import me.didit.sdk.core.network.SessionApi
import me.didit.sdk.models.NextStepResponse
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/** The face step's calls: the selfie, and the active-liveness page with the step it leaves the session at. */
internal object FaceApiClient {
    private val jpeg = "image/jpeg".toMediaType()

    /** The selfie as a JPEG part, with how it was taken (`auto` or `manual`); moves the session on. */
    suspend fun uploadSelfie(token: String, selfie: ByteArray, captureMode: String, context: Context?): NextStepResponse =
        ApiClient.postMultipart(ApiClient.sessionUrl("face/", token), NextStepResponse::class.java, context) {
            addFormDataPart("capture_mode", captureMode)
            addFormDataPart("selfie", "selfie.jpg", selfie.toRequestBody(jpeg))
        }

    /** The page that runs the active-liveness check (its script talks to the server itself). */
    fun livenessPageUrl(token: String): String = ApiClient.sessionUrl("face/liveness/", token)

    /** Once the page reports the check done: the step the server has moved the session to. */
    suspend fun stepAfterLiveness(token: String): NextStepResponse =
        NextStepResponse(nextStep = SessionApi.session(token).currentStep)
}
