/*
 * Builds travel-rule widget URLs from a base URL and a token, sends the context fetch and the
 * proof initiate and verify requests on the IO dispatcher, and decodes the JSON answers into typed
 * responses. Each operation fills a Request.Builder, finishes it with withHeaders, which adds the
 * device-fingerprint headers and builds the request, and then hands it to execute. execute turns
 * transport failures, 404, 410, other unsuccessful codes and undecodable bodies into
 * WalletOwnershipException subtypes. One OkHttp client and one Gson instance are shared by every
 * call.
 */
package me.didit.sdk.walletownership

import android.util.Log

import com.google.gson.Gson

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.DeviceFingerprintTransport
import me.didit.sdk.core.utils.SdkLogger

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Raw HTTP wrappers around the wallet ownership proof endpoints.
 *
 * All calls attach the SDK's device-fingerprint headers.
 */
object WalletOwnershipApi {

    /**
     * Reads and writes get 60 seconds, twice the connect limit, so a slow upload such as a
     * screenshot has time to finish.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()
    private val jsonMediaType = "application/json".toMediaType()

    // ---- URLs ---------------------------------------------------------------

    private fun normalized(baseUrl: String): String = baseUrl.trimEnd('/')

    /**
     * normalized trims every trailing slash, so a base of "base//" and a token T give
     * "base/v3/travel-rule/widget/T/" with no doubled slash.
     */
    private fun widgetUrl(baseUrl: String, token: String): String =
        "${normalized(baseUrl)}/v3/travel-rule/widget/$token/"

    /**
     * The widget URL already ends in a slash, so the suffix is appended without one.
     */
    private fun proofsUrl(baseUrl: String, token: String): String =
        "${widgetUrl(baseUrl, token)}proofs/"

    /**
     * For proof P this gives ".../widget/T/proofs/P/verify/", the same URL that both verify calls
     * use.
     */
    private fun verifyUrl(baseUrl: String, token: String, proofId: String): String =
        "${proofsUrl(baseUrl, token)}$proofId/verify/"

    // ---- Operations ---------------------------------------------------------

    /** `GET /v3/travel-rule/widget/{token}/` — fetch the widget context. */
    suspend fun context(baseUrl: String, token: String): WalletOwnershipContext =
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(widgetUrl(baseUrl, token))
                .get()
                .withHeaders()
            // The context fetch sends no body, so only the fingerprint headers and the URL matter
            // here.
            execute(request, WalletOwnershipContext::class.java)
        }

    /** `POST .../proofs/` — initiate a proof attempt with [method]. */
    internal suspend fun initiateProof(
        baseUrl: String,
        token: String,
        method: WalletProofMethod
    ): WalletProofInitiateResponse = withContext(Dispatchers.IO) {
        // The body is a one-key JSON object holding the method's raw string, for example
        // {"method": value}.
        val body = gson.toJson(mapOf("method" to method.raw))
            .toRequestBody(jsonMediaType)
        val request = Request.Builder()
            .url(proofsUrl(baseUrl, token))
            .post(body)
            .addHeader("Content-Type", "application/json")
            .withHeaders()
        execute(request, WalletProofInitiateResponse::class.java)
    }

    /** `POST .../proofs/{id}/verify/` — submit the proof payload as JSON. */
    internal suspend fun verifyProof(
        baseUrl: String,
        token: String,
        proofId: String,
        payload: Map<String, Any?>
    ): WalletProofVerifyResponse = withContext(Dispatchers.IO) {
        // The payload map is sent as given. Gson decides how nested and null values are written.
        val body = gson.toJson(payload).toRequestBody(jsonMediaType)
        val request = Request.Builder()
            .url(verifyUrl(baseUrl, token, proofId))
            .post(body)
            .addHeader("Content-Type", "application/json")
            .withHeaders()
        execute(request, WalletProofVerifyResponse::class.java)
    }

    /** `POST .../proofs/{id}/verify/` (multipart) for screenshot mode. */
    internal suspend fun verifyScreenshot(
        baseUrl: String,
        token: String,
        proofId: String,
        imageBytes: ByteArray,
        fileName: String
    ): WalletProofVerifyResponse = withContext(Dispatchers.IO) {
        // The image goes as a single form part named "file" and is always labelled image/jpeg,
        // whatever the bytes are.
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart(
                "file",
                fileName,
                imageBytes.toRequestBody("image/jpeg".toMediaType())
            )
            .build()
        // No Content-Type header is added here, because the multipart body carries its own
        // boundary type.
        val request = Request.Builder()
            .url(verifyUrl(baseUrl, token, proofId))
            .post(multipart)
            .withHeaders()
        execute(request, WalletProofVerifyResponse::class.java)
    }

    // ---- Shared request infra -----------------------------------------------

    private fun Request.Builder.withHeaders(): Request =
        DeviceFingerprintTransport.addHeaders(
            this,
            DiditSdk.applicationContext
        ).build()

    /** Execute [request], returning the decoded body or throwing a typed exception. */
    private fun <T> execute(request: Request, type: Class<T>): T {
        // Any exception from the call, including a timeout, becomes a Network exception that keeps
        // only the message.
        val response = try {
            okHttpClient.newCall(request).execute()
        } catch (e: Exception) {
            throw WalletOwnershipException.Network(e.message ?: "Network error")
        }
        // use closes the response on every path, including the throws below.
        response.use {
            // The body is read before the status is checked, so it is consumed even when the
            // request fails.
            val body = response.body?.string()
            // 404 and 410 are checked before isSuccessful so they map to NotFound and Expired
            // rather than a generic HTTP error.
            when (response.code) {
                404 -> throw WalletOwnershipException.NotFound()
                410 -> throw WalletOwnershipException.Expired()
            }
            // Any other code outside the 2xx range, for example 500, throws Network("HTTP error:
            // 500"). The URL is logged only when SDK logging is on.
            if (!response.isSuccessful) {
                if (SdkLogger.isEnabled()) {
                    Log.e("DiditSDK", "[WalletOwnershipApi] ${request.url} failed ${response.code}")
                }
                throw WalletOwnershipException.Network("HTTP error: ${response.code}")
            }
            // A success body that Gson cannot parse into the type surfaces as Network("Unexpected
            // response").
            return try {
                gson.fromJson(body, type)
            } catch (e: Exception) {
                throw WalletOwnershipException.Network("Unexpected response")
            }
        }
    }
}
