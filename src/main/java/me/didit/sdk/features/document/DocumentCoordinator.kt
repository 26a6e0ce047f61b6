package me.didit.sdk.features.document

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import me.didit.sdk.DiditSdk
import me.didit.sdk.features.document.ui.DocumentCaptureSide
import me.didit.sdk.features.document.ui.DocumentUploadSide
import me.didit.sdk.features.document.upload.DocumentUploadManager
import me.didit.sdk.features.idmethods.IdMethodsCoordinator
import me.didit.sdk.features.idmethods.IdVerificationMethod
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.ImageCaptureMethod
import me.didit.sdk.models.session.SessionCurrentStep

/**
 * Drives the document step: selection, then each side by upload or by camera capture and review,
 * until the server moves the session on ([onAdvance] with its reply, or [onStep] with the step it
 * is already at).
 */
class DocumentCoordinator(
    val totalFeatures: Int,
    val currentFeatureIndex: Int,
    private val onAdvance: (NextStepResponse) -> Unit,
    private val onStep: (SessionCurrentStep) -> Unit,
) {
    val idMethods = IdMethodsCoordinator()
    val uploadManager = DocumentUploadManager()

    var screen by mutableStateOf<DocumentScreen>(DocumentScreen.Selection)
        private set
    var documentType by mutableStateOf<DocumentType?>(null)
        private set
    var country by mutableStateOf<Country?>(null)
        private set

    /** The session's capture methods; none given means camera scan, as the selection screen assumes. */
    private val captureMethods: List<ImageCaptureMethod>
        get() = DiditSdk.getSessionStepData()?.imageCaptureMethodsAllowed ?: listOf(ImageCaptureMethod.CAMERA_SCAN)

    val includesCameraScan: Boolean
        get() = ImageCaptureMethod.CAMERA_SCAN in captureMethods

    /** Camera capture when it is the only method (the selection's "take photo" button), else the upload. */
    fun didSelectDocument(documentType: DocumentType, countryCode: String?) {
        this.documentType = documentType
        country = countryCode?.let { Country.fromAny(it) }
        screen = if (captureMethods == listOf(ImageCaptureMethod.CAMERA_SCAN)) {
            DocumentScreen.Capture(DocumentCaptureSide.FRONT)
        } else {
            DocumentScreen.Upload(DocumentUploadSide.FRONT)
        }
    }

    /** A document type picked among the ID methods continues as a document. */
    fun didSelectIdMethod(method: IdVerificationMethod, documentType: DocumentType, countryCode: String) =
        didSelectDocument(documentType, countryCode)

    fun didCompleteIdMethodResponse(response: NextStepResponse) = onAdvance(response)

    fun didCompleteIdMethod(step: SessionCurrentStep) = onStep(step)

    /** A sandbox sample is uploaded as the document it shows. */
    fun didSelectSample(documentType: DocumentType, countryCode: String) {
        this.documentType = documentType
        country = Country.fromAny(countryCode)
    }

    /** Back from the upload of the front side: the selection again. */
    fun backToSelection() {
        screen = DocumentScreen.Selection
    }

    fun scanInstead(side: DocumentUploadSide) {
        screen = DocumentScreen.Capture(if (side == DocumentUploadSide.BACK) DocumentCaptureSide.BACK else DocumentCaptureSide.FRONT)
    }

    /** The capture screen took [document] for the side it shows: review it. */
    fun didCapture(document: CapturedDocument) {
        val capture = screen as? DocumentScreen.Capture ?: return
        screen = DocumentScreen.QualityCheck(capture.side, document)
    }

    fun retake() {
        val review = screen as? DocumentScreen.QualityCheck ?: return
        screen = DocumentScreen.Capture(review.side)
    }

    /** The server has the front and asks for the back, taken the way the front was. */
    fun didNeedBack() {
        screen = if (screen is DocumentScreen.Upload) {
            DocumentScreen.Upload(DocumentUploadSide.BACK)
        } else {
            DocumentScreen.Capture(DocumentCaptureSide.BACK)
        }
    }

    fun didUpload(response: NextStepResponse) = onAdvance(response)

    fun didAdvance(step: SessionCurrentStep) = onStep(step)
}
