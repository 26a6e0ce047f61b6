package me.didit.sdk.features.face.detection

import me.didit.sdk.core.ml.DetectorEngineLoader

/** The face detector engines, as [DetectorEngineLoader] finds them. */
internal object FaceDetectorEngineLoader : DetectorEngineLoader<FaceDetectorEngine>(
    FaceDetectorEngine::class.java,
    listOf(
        "me.didit.sdk.autodetection.ml.MediaPipeFaceDetector" to
            "com.google.mediapipe.tasks.vision.facedetector.FaceDetector",
    ),
)
