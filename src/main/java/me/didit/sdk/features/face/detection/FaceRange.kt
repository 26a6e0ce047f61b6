package me.didit.sdk.features.face.detection

/**
 * Where the centre of the face must lie, as a share of the frame's width and height, for the face
 * to count as inside the oval the screen draws in the middle of the preview.
 */
object FaceRange {
    const val xMin = 0.3f
    const val xMax = 0.7f
    const val yMin = 0.3f
    const val yMax = 0.7f
}
