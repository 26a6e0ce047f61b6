package me.didit.sdk.features.document

import me.didit.sdk.features.document.ui.DocumentCaptureSide
import me.didit.sdk.features.document.ui.DocumentUploadSide

/** The screens of the document step. */
sealed class DocumentScreen {
    /** Country and document type (or another ID method). */
    data object Selection : DocumentScreen()

    /** Choosing a file of one side from the device. */
    data class Upload(val side: DocumentUploadSide) : DocumentScreen()

    /** Scanning one side with the camera; the capture screen hands its photo to [DocumentCoordinator.didCapture]. */
    data class Capture(val side: DocumentCaptureSide) : DocumentScreen()

    /** Reviewing a captured side before it is uploaded. */
    data class QualityCheck(val side: DocumentCaptureSide, val document: CapturedDocument) : DocumentScreen()
}
