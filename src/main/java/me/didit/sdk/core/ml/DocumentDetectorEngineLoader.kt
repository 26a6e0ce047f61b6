package me.didit.sdk.core.ml

/** The document detector engines, as [DetectorEngineLoader] finds them. */
internal object DocumentDetectorEngineLoader : DetectorEngineLoader<DocumentDetectorEngine>(
    DocumentDetectorEngine::class.java,
    listOf(
        "me.didit.sdk.autodetection.ml.MediaPipeDocumentDetector" to
            "com.google.mediapipe.tasks.vision.objectdetector.ObjectDetector",
    ),
)
