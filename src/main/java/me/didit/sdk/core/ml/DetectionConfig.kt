package me.didit.sdk.core.ml

/**
 * Auto-capture thresholds of one document kind.
 *
 * @property stabilityWindowSize Detections kept to judge steadiness.
 * @property stabilityThreshold Largest move between them, as a fraction of the frame size.
 * @property minimumStableTime Seconds the document must stay in place before the capture.
 * @property requiredPositionCount Frames in place needed.
 * @property requiredQualityCount Consecutive frames of good image quality needed.
 */
internal data class DetectionConfig(
    val stabilityWindowSize: Int,
    val stabilityThreshold: Float,
    val minimumStableTime: Double,
    val requiredPositionCount: Int,
    val requiredQualityCount: Int,
) {
    companion object {
        val ID_CARD = DetectionConfig(
            stabilityWindowSize = 5,
            stabilityThreshold = 0.03f,
            minimumStableTime = 0.8,
            requiredPositionCount = 5,
            requiredQualityCount = 3,
        )

        /** A passport page is larger and bends, so it may move a little more and is held a little longer. */
        val PASSPORT = DetectionConfig(
            stabilityWindowSize = 6,
            stabilityThreshold = 0.04f,
            minimumStableTime = 1.0,
            requiredPositionCount = 6,
            requiredQualityCount = 3,
        )
    }
}
