package me.didit.sdk.core.ml

import android.util.Log
import me.didit.sdk.core.utils.SdkLogger

/**
 * Finds the document detector engines this build can run, in order of preference. An engine is
 * offered only when its runtime loads: initializing the runtime's entry class loads its native
 * library, so a device or build without it gets no engine (and the manager falls back to manual
 * capture) instead of a crash on the first frame.
 */
internal object DocumentDetectorEngineLoader {
    /** Engine class and the runtime class it needs. */
    private val candidates = listOf(
        "me.didit.sdk.autodetection.ml.MediaPipeDocumentDetector" to
            "com.google.mediapipe.tasks.vision.objectdetector.ObjectDetector",
    )

    fun create(): DocumentDetectorEngine? = firstLoadable(0)

    /** The next candidate after [engine], or null when it was the last. */
    fun createAfter(engine: DocumentDetectorEngine): DocumentDetectorEngine? {
        val index = candidates.indexOfFirst { it.first == engine.javaClass.name }
        return if (index < 0) null else firstLoadable(index + 1)
    }

    private fun firstLoadable(from: Int): DocumentDetectorEngine? =
        candidates.drop(from).firstNotNullOfOrNull { (engine, runtime) -> load(engine, runtime) }

    private fun load(engine: String, runtime: String): DocumentDetectorEngine? = try {
        val loader = DocumentDetectorEngineLoader::class.java.classLoader
        Class.forName(runtime, true, loader)
        Class.forName(engine, true, loader).getDeclaredConstructor().newInstance() as DocumentDetectorEngine
    } catch (e: ReflectiveOperationException) {
        unavailable(engine, e)
    } catch (e: LinkageError) {
        unavailable(engine, e)
    }

    private fun unavailable(engine: String, error: Throwable): DocumentDetectorEngine? {
        if (SdkLogger.isEnabled) Log.w("DiditSDK", "[DetectorEngineLoader] $engine unavailable: $error")
        return null
    }
}
