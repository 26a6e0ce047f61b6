package me.didit.sdk.features.face.detection

/** A face landmark, normalized to the frame (0..1), with its name (e.g. "right_eye"). */
data class FaceKeypoint(val x: Float, val y: Float, val label: String)
