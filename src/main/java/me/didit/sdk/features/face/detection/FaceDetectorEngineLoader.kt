package me.didit.sdk.features.face.detection

import android.util.Log
import me.didit.sdk.core.utils.SdkLogger

/**
 * Finds the face detector engines this build can run, in order of preference. An engine is
 * offered only when its runtime loads: initializing the runtime's entry class loads its native
 * library, so a device or build without it gets no engine (and the manager falls back to manual
 * capture) instead of a crash on the first frame.
 */
internal object FaceDetectorEngineLoader {
    /** Engine class and the runtime class it needs. */
    private val candidates = listOf(
        "me.didit.sdk.autodetection.ml.MediaPipeFaceDetector" to
            "com.google.mediapipe.tasks.vision.facedetector.FaceDetector",
    )

    fun create(): FaceDetectorEngine? = firstLoadable(0)

    /** The next candidate after [engine], or null when it was the last. */
    fun createAfter(engine: FaceDetectorEngine): FaceDetectorEngine? {
        val index = candidates.indexOfFirst { it.first == engine.javaClass.name }
        return if (index < 0) null else firstLoadable(index + 1)
    }

    private fun firstLoadable(from: Int): FaceDetectorEngine? =
        candidates.drop(from).firstNotNullOfOrNull { (engine, runtime) -> load(engine, runtime) }

    private fun load(engine: String, runtime: String): FaceDetectorEngine? = try {
        val loader = FaceDetectorEngineLoader::class.java.classLoader
        Class.forName(runtime, true, loader)
        Class.forName(engine, true, loader).getDeclaredConstructor().newInstance() as FaceDetectorEngine
    } catch (e: ReflectiveOperationException) {
        unavailable(engine, e)
    } catch (e: LinkageError) {
        unavailable(engine, e)
    }

    private fun unavailable(engine: String, error: Throwable): FaceDetectorEngine? {
        if (SdkLogger.isEnabled) Log.w("DiditSDK", "[FaceDetectorEngineLoader] $engine unavailable: $error")
        return null
    }
}
