package me.didit.sdk.features.nfc

import android.content.Context
import me.didit.sdk.core.network.ApiClient
import me.didit.sdk.features.nfc.models.NfcReadResult
import me.didit.sdk.models.NextStepResponse
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/** The NFC step's calls: skipping it, or sending what the chip gave. Both move the session on. */
internal object NfcApiClient {
    private val binary = "application/octet-stream".toMediaType()

    suspend fun skipNfc(token: String, context: Context): NextStepResponse =
        ApiClient.postJson(ApiClient.sessionUrl("nfc/skip/", token), emptyMap(), NextStepResponse::class.java, context)

    /** Each data group goes as a file part named after it. */
    suspend fun uploadNfc(token: String, result: NfcReadResult, context: Context?): NextStepResponse =
        ApiClient.postMultipart(ApiClient.sessionUrl("nfc/", token), NextStepResponse::class.java, context) {
            for ((name, bytes) in result.dataGroups) addFormDataPart(name, "$name.bin", bytes.toRequestBody(binary))
        }
}
