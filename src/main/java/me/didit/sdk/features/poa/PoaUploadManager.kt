/*
 * Builds the multipart request that uploads a proof-of-address document and maps the reply to an
 * upload status. The file's bytes and fields are held together so the request can be rebuilt with
 * whatever password send hands in.
 */
package me.didit.sdk.features.poa

import me.didit.sdk.core.network.ApiClient
import me.didit.sdk.features.document.upload.PasswordUploadManager
import me.didit.sdk.features.document.upload.UploadStatusState
import me.didit.sdk.features.document.upload.uploadFileName
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.POADocumentType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Uploads the proof-of-address document (`POST {session}/poa/upload/`) and turns the reply into
 * [uploadStatus]; a PDF's password is asked for as [PasswordUploadManager] says.
 */
class PoaUploadManager : PasswordUploadManager() {
    private class Upload(val data: ByteArray, val mimeType: String, val countryCode: String?, val docType: POADocumentType?)

    suspend fun uploadDocument(
        data: ByteArray,
        mimeType: String,
        countryCode: String? = null,
        docType: POADocumentType? = null,
        password: String? = null,
    ) {
        val upload = Upload(data, mimeType, countryCode, docType)
        /**
         * The lambda takes the password that send passes in, so each call rebuilds the whole
         * request from upload.
         */
        send(password) { post(upload, it) }
    }

    /**
     * No failure state is made here; every reply that comes back is wrapped as Success.
     */
    private suspend fun post(upload: Upload, password: String?): UploadStatusState {
        val reply = ApiClient.postMultipart(ApiClient.sessionUrl("poa/upload/"), NextStepResponse::class.java) {
            // A null document type, country or password leaves that part out instead of sending it
            // empty.
            upload.docType?.let { addFormDataPart("document_type", it.apiString) }
            upload.countryCode?.let { addFormDataPart("country", it) }
            password?.let { addFormDataPart("password", it) }
            // mimeType must be a valid media type such as "application/pdf", since it sets both
            // the file name and the part's content type.
            addFormDataPart("document", uploadFileName(upload.mimeType), upload.data.toRequestBody(upload.mimeType.toMediaType()))
        }
        return UploadStatusState.Success(reply)
    }
}
