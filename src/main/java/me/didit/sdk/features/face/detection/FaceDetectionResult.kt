package me.didit.sdk.features.face.detection

import android.graphics.RectF

/** A face's box in the frame's pixels, the detector's confidence and the face's landmarks. */
data class FaceDetectionResult(
    val boundingBox: RectF,
    val confidence: Float,
    val keypoints: List<FaceKeypoint>,
) {
    /**
     * Whether the box cannot be judged against a [videoWidth] x [videoHeight] frame: no frame size,
     * an empty or non-finite box, a centre outside the frame, or a box spanning (nearly) the whole
     * frame, which is the frame itself rather than a face in it.
     */
    fun isInvalidForCapture(videoWidth: Float, videoHeight: Float): Boolean {
        if (videoWidth <= 0f || videoHeight <= 0f) return true
        val box = boundingBox
        if (!(box.left.isFinite() && box.top.isFinite() && box.right.isFinite() && box.bottom.isFinite())) return true
        if (box.width() <= 0f || box.height() <= 0f) return true
        val (x, y) = normalizedCenter(videoWidth, videoHeight)
        if (x !in 0f..1f || y !in 0f..1f) return true
        return box.width() >= videoWidth * FULL_FRAME_FRACTION && box.height() >= videoHeight * FULL_FRAME_FRACTION
    }

    /** The box's centre as a share of the frame's width and height. */
    fun normalizedCenter(videoWidth: Float, videoHeight: Float): Pair<Float, Float> =
        Pair(boundingBox.centerX() / videoWidth, boundingBox.centerY() / videoHeight)

    /** The box's area as a share of the frame's (0.09 = 9%). */
    fun areaPercentage(videoWidth: Float, videoHeight: Float): Float =
        boundingBox.width() * boundingBox.height() / (videoWidth * videoHeight)

    private companion object {
        const val FULL_FRAME_FRACTION = 0.95f
    }
}
