package me.didit.sdk.core.ml

import android.util.Log
import me.didit.sdk.core.utils.SdkLogger

/**
 * Finds the detector engines of type [T] this build can run, in order of preference. An engine is
 * offered only when its runtime loads: initializing the runtime's entry class loads its native
 * library, so a device or build without it gets no engine (and the manager falls back to manual
 * capture) instead of a crash on the first frame.
 */
internal abstract class DetectorEngineLoader<T : Any>(
    private val type: Class<T>,
    /** Engine class and the runtime class it needs. */
    private val candidates: List<Pair<String, String>>,
) {
    fun create(): T? = firstLoadable(0)

    /** The next candidate after [engine], or null when it was the last. */
    fun createAfter(engine: T): T? {
        val index = candidates.indexOfFirst { it.first == engine.javaClass.name }
        return if (index < 0) null else firstLoadable(index + 1)
    }

    private fun firstLoadable(from: Int): T? =
        candidates.drop(from).firstNotNullOfOrNull { (engine, runtime) -> load(engine, runtime) }

    private fun load(engine: String, runtime: String): T? = try {
        val loader = type.classLoader
        Class.forName(runtime, true, loader)
        type.cast(Class.forName(engine, true, loader).getDeclaredConstructor().newInstance())
    } catch (e: ReflectiveOperationException) {
        unavailable(engine, e)
    } catch (e: LinkageError) {
        unavailable(engine, e)
    }

    private fun unavailable(engine: String, error: Throwable): T? {
        if (SdkLogger.isEnabled) Log.w("DiditSDK", "[${javaClass.simpleName}] $engine unavailable: $error")
        return null
    }
}
