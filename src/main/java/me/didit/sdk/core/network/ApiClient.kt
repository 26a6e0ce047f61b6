/*
 * Sends the SDK's HTTP calls on one shared OkHttp client and turns every outcome into a parsed
 * value or an ApiException. The suspending get, getText, postJson and postMultipart switch to the
 * IO dispatcher, add the fingerprint headers and go through send, which returns the body text or
 * throws; execute then parses that text with Gson. download maps errors the same way but blocks
 * its caller and returns raw bytes.
 */
package me.didit.sdk.core.network

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.integrity.DeviceIntegrity
import me.didit.sdk.core.utils.SdkLogger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Failure of a call to the verification API. */
sealed class ApiException(message: String) : Exception(message) {
    /**
     * Raised for any 404, ahead of the generic Http case.
     */
    class NotFound : ApiException("Not found.")

    /** A non-2xx reply; [detail] is the reply's `detail` field where it has one. */
    class Http(val code: Int, val detail: String?, val body: String?) : ApiException(detail ?: "HTTP error: $code")

    /**
     * Also raised for a missing configuration or token and for replies that cannot be parsed, not
     * only for transport errors.
     */
    class Network(message: String) : ApiException(message)
}

/**
 * The HTTP side shared by the session's API clients: URLs under the configured base URL, the
 * device-fingerprint headers on every request, the fingerprint and integrity block in every body,
 * and typed errors.
 */
internal object ApiClient {
    /**
     * One client for every call, so connections are reused; 30 s to connect, 60 s per read or
     * write.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    val gson = Gson()
    private val jsonMediaType = "application/json".toMediaType()

    /** `{base}/v3/session/{token}/{path}`, for the running session unless [token] is given. */
    fun sessionUrl(path: String = "", token: String? = DiditSdk.getSessionToken()): String {
        // Trailing slashes of the base are removed, so a base ending in "/" still gives a single
        // slash before v3.
        val base = DiditSdk.configuration?.baseUrl ?: throw ApiException.Network("The SDK is not configured")
        if (token == null) throw ApiException.Network("No session token")
        return "${base.trimEnd('/')}/v3/session/$token/$path"
    }

    suspend fun <T> get(url: String, type: Class<T>, context: Context? = DiditSdk.applicationContext): T =
        withContext(Dispatchers.IO) {
            execute(Request.Builder().url(url).get().withHeaders(context), type)
        }

    /** The body of a GET as text, for replies that are not this API's JSON. */
    suspend fun getText(url: String, context: Context? = DiditSdk.applicationContext): String =
        withContext(Dispatchers.IO) { send(Request.Builder().url(url).get().withHeaders(context)).orEmpty() }

    /** The body of a GET as bytes (a file, such as a detection model), on the caller's thread. */
    fun download(url: String, context: Context? = DiditSdk.applicationContext): ByteArray {
        // Unlike send, this blocks the calling thread and reads bytes, so callers run it off the
        // main thread, as ModelDownloader does.
        val request = Request.Builder().url(url).get().withHeaders(context)
        val response = try {
            okHttpClient.newCall(request).execute()
        } catch (e: Exception) {
            throw ApiException.Network(e.message ?: "Network error")
        }
        response.use {
            if (response.code == 404) throw ApiException.NotFound()
            // A failed download carries no detail or body text, since the body is not read.
            if (!response.isSuccessful) throw ApiException.Http(response.code, null, null)
            // A success without a body gives an empty array, which ModelDownloader treats as no
            // model.
            return response.body?.bytes() ?: ByteArray(0)
        }
    }

    suspend fun <T> postJson(
        url: String,
        payload: Map<String, Any?>,
        type: Class<T>,
        context: Context? = DiditSdk.applicationContext,
    ): T = withContext(Dispatchers.IO) {
        // The payload first gets the fingerprint fields; the integrity block follows only with a
        // context, and a caller's own "integrity" entry is kept as given.
        var body = DeviceFingerprintTransport.enrichJsonPayload(payload, context)
        if (context != null && !body.containsKey("integrity")) {
            body = body + ("integrity" to DeviceIntegrity.makeIntegrityBlock(context))
        }
        val request = Request.Builder()
            .url(url)
            .post(gson.toJson(body).toRequestBody(jsonMediaType))
            .withHeaders(context)
        execute(request, type)
    }

    suspend fun <T> postMultipart(
        url: String,
        type: Class<T>,
        context: Context? = DiditSdk.applicationContext,
        parts: MultipartBody.Builder.() -> Unit,
    ): T = withContext(Dispatchers.IO) {
        // The caller's parts come first, then the fingerprint parts and, with a context, an
        // integrity part; unlike postJson, an existing "integrity" part is not checked for.
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM).apply(parts)
        DeviceFingerprintTransport.addMultipartPayload(builder, context)
        if (context != null) {
            builder.addFormDataPart("integrity", gson.toJson(DeviceIntegrity.makeIntegrityBlock(context)))
        }
        execute(Request.Builder().url(url).post(builder.build()).withHeaders(context), type)
    }

    private fun Request.Builder.withHeaders(context: Context?): Request =
        DeviceFingerprintTransport.addHeaders(this, context).build()

    private fun <T> execute(request: Request, type: Class<T>): T {
        val body = send(request)
        return try {
            // Gson gives null for a null or empty body; the exception thrown here is caught below
            // like any parse error.
            gson.fromJson(body, type) ?: throw IllegalStateException("Empty body")
        } catch (e: Exception) {
            // Every parse failure becomes Network("Unexpected response") and its cause is dropped.
            throw ApiException.Network("Unexpected response")
        }
    }

    private fun send(request: Request): String? {
        val response = try {
            okHttpClient.newCall(request).execute()
        } catch (e: Exception) {
            throw ApiException.Network(e.message ?: "Network error")
        }
        response.use {
            // The body is read before the status checks so an error can carry it; use closes the
            // response either way.
            val body = response.body?.string()
            // 404 is tested before isSuccessful so it raises NotFound rather than Http.
            if (response.code == 404) throw ApiException.NotFound()
            if (!response.isSuccessful) {
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "[ApiClient] ${request.url} failed ${response.code}")
                }
                throw ApiException.Http(response.code, detailOf(body), body)
            }
            return body
        }
    }

    /**
     * Null when the body is not a JSON object with a string detail field, since runCatching turns
     * every parse or cast failure into null.
     */
    private fun detailOf(body: String?): String? = runCatching {
        JsonParser.parseString(body).asJsonObject.get("detail")?.asString
    }.getOrNull()
}
