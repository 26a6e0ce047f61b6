package me.didit.sdk.core.ml

import android.content.Context
import android.util.Log
import java.io.File
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.ApiClient
import me.didit.sdk.core.utils.SdkLogger

/**
 * Fetches the detection models from the API's base URL (`{base}/v3/models/{file}`) and keeps them
 * in the app's files dir, so each is downloaded once. Blocking: call it off the main thread.
 */
internal object ModelDownloader {
    const val DOCUMENT_MODEL = "document_detector.tflite"
    const val FACE_MODEL = "face_detector.tflite"
    private const val DIRECTORY = "didit_models"

    fun ensureModelAvailable(context: Context, forceDownload: Boolean = false): File? =
        ensure(context, DOCUMENT_MODEL, forceDownload)

    fun ensureFaceModelAvailable(context: Context, forceRedownload: Boolean = false): File? =
        ensure(context, FACE_MODEL, forceRedownload)

    /** The cached model [name], downloaded first when missing or when [force]d; null when it cannot be had. */
    @Synchronized
    private fun ensure(context: Context, name: String, force: Boolean): File? {
        val file = File(File(context.filesDir, DIRECTORY), name)
        if (!force && file.length() > 0) return file
        val base = DiditSdk.configuration?.baseUrl ?: return null
        return try {
            val bytes = ApiClient.download("${base.trimEnd('/')}/v3/models/$name", context)
            if (bytes.isEmpty()) return null
            file.parentFile?.mkdirs()
            // Written aside first, so an interrupted download never leaves a partial model in place.
            val partial = File(file.path + ".part")
            partial.writeBytes(bytes)
            if (!partial.renameTo(file)) return null
            file
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[ModelDownloader] $name download failed: ${e.message}")
            null
        }
    }
}
