package me.didit.sdk.features.poa

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.didit.sdk.core.network.ApiClient
import me.didit.sdk.core.network.ApiException
import me.didit.sdk.features.document.upload.UploadStatusState
import me.didit.sdk.features.document.upload.uploadFailure
import me.didit.sdk.features.document.upload.uploadFileName
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.POADocumentType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Uploads the proof-of-address document (`POST {session}/poa/upload/`) and turns the reply into
 * [uploadStatus]. A server that needs the password of a PDF raises [needsPassword] (and
 * [isIncorrectPassword] when the one sent was wrong); [retryWithPassword] sends the same file again.
 */
class PoaUploadManager {
    private val _uploadStatus = MutableStateFlow<UploadStatusState>(UploadStatusState.Idle)
    val uploadStatus: StateFlow<UploadStatusState> = _uploadStatus.asStateFlow()

    private val _needsPassword = MutableStateFlow(false)
    val needsPassword: StateFlow<Boolean> = _needsPassword.asStateFlow()

    private val _isIncorrectPassword = MutableStateFlow(false)
    val isIncorrectPassword: StateFlow<Boolean> = _isIncorrectPassword.asStateFlow()

    private class Upload(val data: ByteArray, val mimeType: String, val countryCode: String?, val docType: POADocumentType?)

    /** The last upload, kept for [retryWithPassword]. */
    private var lastUpload: Upload? = null

    suspend fun uploadDocument(
        data: ByteArray,
        mimeType: String,
        countryCode: String? = null,
        docType: POADocumentType? = null,
        password: String? = null,
    ) = send(Upload(data, mimeType, countryCode, docType), password)

    /** Sends the last upload again with [password]; nothing to send after a [reset]. */
    suspend fun retryWithPassword(password: String) {
        val upload = lastUpload ?: return
        send(upload, password)
    }

    /** Clears the password request only; a wrong-password mark stays until the next attempt. */
    fun resetPasswordState() {
        _needsPassword.value = false
    }

    fun reset() {
        lastUpload = null
        _uploadStatus.value = UploadStatusState.Idle
        _needsPassword.value = false
        _isIncorrectPassword.value = false
    }

    private suspend fun send(upload: Upload, password: String?) {
        lastUpload = upload
        _isIncorrectPassword.value = false
        _uploadStatus.value = UploadStatusState.Loading
        _uploadStatus.value = try {
            val reply = ApiClient.postMultipart(ApiClient.sessionUrl("poa/upload/"), NextStepResponse::class.java) {
                upload.docType?.let { addFormDataPart("document_type", it.apiString) }
                upload.countryCode?.let { addFormDataPart("country", it) }
                password?.let { addFormDataPart("password", it) }
                addFormDataPart("document", uploadFileName(upload.mimeType), upload.data.toRequestBody(upload.mimeType.toMediaType()))
            }
            UploadStatusState.Success(reply)
        } catch (e: ApiException.Http) {
            uploadFailure(e) { incorrect ->
                if (incorrect) _isIncorrectPassword.value = true
                _needsPassword.value = true
            }
        } catch (e: ApiException) {
            UploadStatusState.Error(null)
        }
    }
}
