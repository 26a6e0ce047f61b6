package me.didit.sdk.core.ml

/** Where document auto-detection stands, as the capture screen shows it. */
internal sealed class DetectionState {
    /** The engine and its model are being prepared. */
    data object Loading : DetectionState()

    /** Waiting for the first frames. */
    data object Ready : DetectionState()

    data object NoDocument : DetectionState()

    /** A document is seen but not in place yet; [closeness] is how near it is (0 to 1). */
    data class Detected(val closeness: Float) : DetectionState()

    /** In place, not yet steady or sharp enough. */
    data object Aligned : DetectionState()

    /** In place and of good quality: counting towards the auto-capture. */
    data object Scanning : DetectionState()

    data object Captured : DetectionState()

    /** Auto-detection cannot run; with [fallbackToManual] the user takes the photo with the button. */
    data class Error(val fallbackToManual: Boolean) : DetectionState()
}
