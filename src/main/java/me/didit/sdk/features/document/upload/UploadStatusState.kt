package me.didit.sdk.features.document.upload

import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep

/** Where an upload stands, as the upload screens show it. */
sealed class UploadStatusState {
    data object Idle : UploadStatusState()

    data object Loading : UploadStatusState()

    /** The upload failed; [message] is the server's reason when it gave one. */
    data class Error(val message: String?) : UploadStatusState()

    /** The server took the document and moved the session on. */
    data class Success(val response: NextStepResponse) : UploadStatusState()

    /** The server took the front and asks for the back side. */
    data object NeedBack : UploadStatusState()

    /** The session had already moved past this step; it is now at [nextStep]. */
    data class Advanced(val nextStep: SessionCurrentStep) : UploadStatusState()

    val isLoading: Boolean
        get() = this is Loading

    val isError: Boolean
        get() = this is Error
}
