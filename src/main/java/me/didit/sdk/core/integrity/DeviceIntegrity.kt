package me.didit.sdk.core.integrity

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Debug
import me.didit.sdk.core.utils.DeviceInfo
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Device signals that make up the `integrity` block.
 *
 * Dictionary keys:
 * - `security.rootAccessible` — detectable signs the OS has been rooted.
 * - `security.hooking` — Frida/Xposed instrumentation detected in-process.
 * - `security.debugger` — a debugger or tracer is attached.
 * - `environment.emulator` — best-effort: the app is running on an emulator.
 * - `capture.externalDevice` — a camera reports an external lens-facing source
 *   (best-effort, see [externalCaptureDevicePresent]).
 *
 * Fields whose value is unknown are omitted rather than faked.
 */
object DeviceIntegrity {

    private const val SCHEMA_VERSION = 1

    /** Common filesystem artifacts of a rooted Android device. Best-effort. */
    private val ROOT_BINARY_PATHS = listOf(
        "/system/app/Superuser.apk",
        "/sbin/su",
        "/system/bin/su",
        "/system/xbin/su",
        "/data/local/xbin/su",
        "/data/local/bin/su",
        "/system/sd/xbin/su",
        "/system/bin/failsafe/su",
        "/data/local/su",
        "/su/bin/su",
        "/system/bin/magisk",
        "/sbin/magisk",
        "/data/adb/magisk",
        "/data/adb/modules",
    )

    /** Substrings that mark instrumentation frameworks in loaded module paths. */
    private val HOOKING_LIBRARY_MARKERS = listOf(
        "frida",
        "xposed",
        "lspos",
        "substrate",
        "riru",
        "zygisk",
    )

    /** Instrumentation classes that only exist when a hooking framework is loaded. */
    private val HOOKING_CLASS_NAMES = listOf(
        "de.robv.android.xposed.XposedBridge",
        "de.robv.android.xposed.XposedHelpers",
        "org.lsposed.lspd.core.Main",
    )

    /**
     * `true` when a file suggesting root (su binary, Magisk artifacts) is present,
     * `false` when none is, `null` when the check itself fails. Best-effort
     * heuristic.
     */
    fun isRooted(): Boolean? = runCatching {
        // Stops at the first path that exists. If exists() throws, the result is null rather than
        // false.
        ROOT_BINARY_PATHS.any { File(it).exists() }
    }.getOrNull()

    /**
     * `true` when instrumentation markers are present in-process: known Xposed/LSPosed
     * classes can be loaded, or a hooking library marker appears in `/proc/self/maps`.
     * `null` when unknown.
     */
    fun isHookingDetected(): Boolean? = runCatching {
        // Each class name is probed in its own runCatching, so a missing class counts as not found
        // instead of turning the whole result into null.
        if (HOOKING_CLASS_NAMES.any { runCatching { Class.forName(it) }.isSuccess }) {
            return@runCatching true
        }
        val maps = File("/proc/self/maps")
        // An unreadable maps file gives null (field omitted), not false. A hooking class found
        // above still reports true.
        if (!maps.canRead()) return@runCatching null
        maps.useLines { lines -> lines.any(::isHookingMapLine) }
    }.getOrNull()

    /**
     * Classifier for one `/proc/self/maps` line: a loaded module whose path
     * references a known hooking framework is an injection marker.
     */
    internal fun isHookingMapLine(line: String): Boolean {
        val lower = line.lowercase()
        // Markers are lowercase and the line is lowercased, so matching ignores case. Any path
        // containing a marker as a substring counts.
        return HOOKING_LIBRARY_MARKERS.any { lower.contains(it) }
    }

    /**
     * `true` when a debugger is connected or a tracer is attached (non-zero
     * `TracerPid` in `/proc/self/status`). `null` when unknown.
     */
    fun isDebuggerAttached(): Boolean? = runCatching {
        // This covers a connected Java debugger; native tracers show up only through TracerPid
        // below.
        if (Debug.isDebuggerConnected()) return@runCatching true
        val status = File("/proc/self/status")
        if (!status.canRead()) return@runCatching null
        // Only a TracerPid above zero means a tracer. A value that does not parse is read as zero.
        // A missing TracerPid line gives false.
        status.useLines { lines ->
            lines.any { line ->
                line.startsWith("TracerPid:") && (line.substringAfter(':').trim().toIntOrNull() ?: 0) > 0
            }
        }
    }.getOrNull()

    /** `true` when running on an emulator, `null` when the check fails. */
    fun isEmulator(): Boolean? = runCatching {
        DeviceInfo.isRunningOnEmulator()
    }.getOrNull()

    /**
     * Best-effort: `true` when a camera reports an external lens-facing
     * source or an `EXTERNAL` hardware level. `false` when no such camera
     * exists, `null` when the camera service is unavailable.
     */
    fun externalCaptureDevicePresent(context: Context): Boolean? = runCatching {
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
            ?: return@runCatching null
        // No cameras gives false. If any one camera's characteristics throw, the whole result
        // becomes null.
        manager.cameraIdList.any { id ->
            val characteristics = manager.getCameraCharacteristics(id)
            val lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING)
            val hardwareLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
            lensFacing == CameraCharacteristics.LENS_FACING_EXTERNAL ||
                hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL
        }
    }.getOrNull()

    /**
     * Builds the compact `integrity` top-level block (nullable fields omitted).
     */
    fun makeIntegrityBlock(context: Context): Map<String, Any> {
        val security = buildMap {
            // A null check result leaves its key out, so a block can be an empty map.
            isRooted()?.let { put("rootAccessible", it) }
            isHookingDetected()?.let { put("hooking", it) }
            isDebuggerAttached()?.let { put("debugger", it) }
        }
        val environment = buildMap {
            isEmulator()?.let { put("emulator", it) }
        }
        val capture = buildMap {
            externalCaptureDevicePresent(context)?.let { put("externalDevice", it) }
        }

        return mapOf(
            "schema_version" to SCHEMA_VERSION,
            "platform" to "android",
            "sdk_version" to "4.9.1",
            "collected_at" to iso8601Now(),
            "security" to security,
            "environment" to environment,
            "capture" to capture,
        )
    }

    private fun iso8601Now(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            // The literal 'Z' in the pattern is only correct because the zone is UTC. Output is
            // second precision, with no milliseconds.
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date())
}
