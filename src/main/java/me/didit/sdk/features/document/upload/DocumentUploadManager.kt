package me.didit.sdk.features.document.upload

import android.graphics.Bitmap
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.didit.sdk.core.network.ApiClient
import me.didit.sdk.core.network.ApiException
import me.didit.sdk.features.document.camera.ImageProcessor
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.ImageCaptureMethod
import me.didit.sdk.models.session.SessionCurrentStep
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/** The reply to a document upload: the side still missing, or the session's next step. */
internal data class DocumentUploadResponseRaw(
    @SerializedName("next_side") val nextSide: String? = null,
    @SerializedName("next_step") val nextStep: String? = null,
    @SerializedName("step_data") val stepData: JsonObject? = null,
)

/**
 * What every upload manager shares: the status of the last upload as [uploadStatus], the PDF
 * password a server may ask for ([needsPassword], and [isIncorrectPassword] when the one sent was
 * wrong), and [retryWithPassword], which sends the same file again with a password.
 */
abstract class PasswordUploadManager {
    private val _uploadStatus = MutableStateFlow<UploadStatusState>(UploadStatusState.Idle)
    val uploadStatus: StateFlow<UploadStatusState> = _uploadStatus.asStateFlow()

    private val _needsPassword = MutableStateFlow(false)
    val needsPassword: StateFlow<Boolean> = _needsPassword.asStateFlow()

    private val _isIncorrectPassword = MutableStateFlow(false)
    val isIncorrectPassword: StateFlow<Boolean> = _isIncorrectPassword.asStateFlow()

    /** The last upload, kept for [retryWithPassword]: it posts the file with the password given. */
    private var lastUpload: (suspend (password: String?) -> UploadStatusState)? = null

    /** Sends the last upload again with [password]; nothing to send after a [reset]. */
    suspend fun retryWithPassword(password: String) {
        val upload = lastUpload ?: return
        send(password, upload)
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

    /** Posts [upload] with [password] and turns its reply, or its refusal, into [uploadStatus]. */
    protected suspend fun send(password: String?, upload: suspend (password: String?) -> UploadStatusState) {
        lastUpload = upload
        _isIncorrectPassword.value = false
        _uploadStatus.value = UploadStatusState.Loading
        _uploadStatus.value = try {
            upload(password)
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

/**
 * Uploads the sides of the session's identity document (`POST {session}/document/upload/`) and
 * turns each reply into [uploadStatus]; a PDF's password is asked for as [PasswordUploadManager] says.
 */
class DocumentUploadManager : PasswordUploadManager() {
    private class Upload(
        val data: ByteArray,
        val mimeType: String,
        val isBackSide: Boolean,
        val documentType: DocumentType?,
        val countryCode: String?,
        val captureMethod: ImageCaptureMethod,
        val frontCameraImage: ByteArray? = null,
        val videoSegments: List<ByteArray> = emptyList(),
    )

    /** A file chosen on the device. */
    suspend fun uploadDocument(
        data: ByteArray,
        mimeType: String,
        isBackSide: Boolean,
        documentType: DocumentType?,
        countryCode: String?,
        password: String?,
    ) = send(Upload(data, mimeType, isBackSide, documentType, countryCode, ImageCaptureMethod.UPLOAD), password)

    /** A camera capture, with the user's front-camera still and the scan's video segments. */
    suspend fun uploadDocument(
        image: Bitmap,
        type: DocumentType,
        country: String,
        captureMethod: ImageCaptureMethod,
        isBackSide: Boolean,
        frontCameraImage: Bitmap?,
        videoSegments: List<ByteArray>,
    ) {
        val upload = Upload(
            ImageProcessor.compressToJpeg(image, CAPTURE_JPEG_QUALITY), "image/jpeg", isBackSide, type, country,
            captureMethod, frontCameraImage?.let { ImageProcessor.compressToJpeg(it, CAPTURE_JPEG_QUALITY) }, videoSegments,
        )
        send(upload, null)
    }

    /** A file with an explicit capture method. */
    suspend fun uploadDocument(
        data: ByteArray,
        mimeType: String,
        documentType: DocumentType,
        countryCode: String,
        captureMethod: ImageCaptureMethod,
        isBackSide: Boolean,
        password: String?,
    ) = send(Upload(data, mimeType, isBackSide, documentType, countryCode, captureMethod), password)

    private suspend fun send(upload: Upload, password: String?) = send(password) { post(upload, it) }

    private suspend fun post(upload: Upload, password: String?): UploadStatusState {
        val reply = ApiClient.postMultipart(ApiClient.sessionUrl("document/upload/"), DocumentUploadResponseRaw::class.java) {
            addFormDataPart("side", if (upload.isBackSide) "back" else "front")
            upload.documentType?.let { addFormDataPart("document_type", it.apiString) }
            upload.countryCode?.let { addFormDataPart("country", it) }
            addFormDataPart("capture_method", upload.captureMethod.name.lowercase())
            password?.let { addFormDataPart("password", it) }
            addFormDataPart("document", uploadFileName(upload.mimeType), upload.data.toRequestBody(upload.mimeType.toMediaType()))
            upload.frontCameraImage?.let {
                addFormDataPart("front_camera_image", "front_camera.jpg", it.toRequestBody(JPEG))
            }
            upload.videoSegments.forEachIndexed { i, segment ->
                addFormDataPart("video_segments", "segment_$i.mp4", segment.toRequestBody(MP4))
            }
        }
        return if (reply.nextSide == "back") {
            UploadStatusState.NeedBack
        } else {
            UploadStatusState.Success(NextStepResponse(reply.nextStep, reply.stepData))
        }
    }

    private companion object {
        const val CAPTURE_JPEG_QUALITY = 90
        val JPEG = "image/jpeg".toMediaType()
        val MP4 = "video/mp4".toMediaType()
    }
}

/**
 * A refused upload, for every upload manager: a PDF password to ask for ([askPassword], told whether
 * the one sent was wrong; the status goes back to idle), a session already past this step, or an error.
 */
internal fun uploadFailure(e: ApiException.Http, askPassword: (incorrect: Boolean) -> Unit): UploadStatusState {
    val body = runCatching { JsonParser.parseString(e.body).asJsonObject }.getOrNull()
    when (body?.get("code")?.asString) {
        "pdf_password_required" -> {
            askPassword(false)
            return UploadStatusState.Idle
        }
        "pdf_password_incorrect" -> {
            askPassword(true)
            return UploadStatusState.Idle
        }
    }
    val currentStep = body?.get("current_step")?.asString
    if (e.code == 409 && currentStep != null) return UploadStatusState.Advanced(SessionCurrentStep.fromRaw(currentStep))
    return UploadStatusState.Error(e.detail)
}

/** The name an uploaded file of [mimeType] is sent under. */
internal fun uploadFileName(mimeType: String) = when (mimeType) {
    "application/pdf" -> "document.pdf"
    "image/tiff" -> "document.tiff"
    else -> "document.jpg"
}
