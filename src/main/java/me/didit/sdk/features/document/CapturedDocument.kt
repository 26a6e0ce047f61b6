package me.didit.sdk.features.document

import android.graphics.Bitmap

/**
 * One side of a document as the camera took it, on its way to the quality check and the upload.
 *
 * @property image The photo that is uploaded.
 * @property displayImage A copy for the review screen, when it differs from [image].
 * @property captureData What the capture recorded (how it was triggered, detection figures...), sent with the capture event.
 * @property fileHash SHA-256 of the photo's JPEG bytes.
 * @property videoSegments The short videos recorded while scanning.
 * @property frontCameraImage A still of the user from the front camera, when one was taken.
 */
class CapturedDocument(
    val image: Bitmap,
    val displayImage: Bitmap?,
    val captureData: Map<String, Any?>,
    val fileHash: String,
    val videoSegments: List<ByteArray>,
    val frontCameraImage: Bitmap?,
)
