package me.didit.sdk.core.ml

/** A document's box in the frame's pixels, with the detector's score. */
internal data class DocumentDetectionResult(
    val originX: Float,
    val originY: Float,
    val width: Float,
    val height: Float,
    val score: Float,
) {
    /** Width over height; 0 for a box without height. */
    val aspectRatio: Float
        get() = if (height > 0f) width / height else 0f

    /** Whether the box spans (nearly) the whole frame, which is the frame itself rather than a document in it. */
    fun coversEntireFrame(frameWidth: Float, frameHeight: Float): Boolean =
        frameWidth > 0f && frameHeight > 0f &&
            width >= frameWidth * FULL_FRAME_FRACTION && height >= frameHeight * FULL_FRAME_FRACTION

    private companion object {
        const val FULL_FRAME_FRACTION = 0.95f
    }
}
