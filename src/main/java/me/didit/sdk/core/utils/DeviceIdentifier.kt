package me.didit.sdk.core.utils

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaDrm
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest
import java.util.UUID

/** Identifiers of this device that the SDK sends with its requests. */
object DeviceIdentifier {
    private const val PREFS = "didit_sdk_device"
    private const val KEY_PERSISTENT_ID = "persistent_device_id"
    private val WIDEVINE_UUID = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")

    /** The legacy device id: the app-scoped Android id. */
    fun getDeviceId(context: Context): String? = ssaid(context)

    /** A random id made on first use and kept in the SDK's preferences. */
    fun getPersistentDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY_PERSISTENT_ID, null)?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_PERSISTENT_ID, id).apply()
        return id
    }

    /** SHA-256 of the device's build properties. */
    fun compositeHash(): String = sha256(
        listOf(Build.MANUFACTURER, Build.BRAND, Build.MODEL, Build.DEVICE, Build.PRODUCT, Build.HARDWARE,
            Build.BOARD, Build.VERSION.SDK_INT.toString()).joinToString("|")
    )

    @SuppressLint("HardwareIds")
    fun ssaid(context: Context): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)?.takeIf { it.isNotBlank() }

    /** SHA-256 of the Widevine device id, or null where the DRM is unavailable. */
    fun widevineId(): String? = runCatching {
        val drm = MediaDrm(WIDEVINE_UUID)
        try {
            sha256(drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID))
        } finally {
            drm.close()
        }
    }.getOrNull()

    /** The `fingerprint_v2` payload: every id above plus the device model. */
    fun makePayload(context: Context): Map<String, Any?> = mapOf(
        "version" to 2,
        "persistent_id" to getPersistentDeviceId(context),
        "composite_hash" to compositeHash(),
        "ssaid" to ssaid(context),
        "widevine_id" to widevineId(),
        "model" to Build.MODEL,
        "manufacturer" to Build.MANUFACTURER,
        "os_version" to Build.VERSION.RELEASE,
    )

    private fun sha256(text: String): String = sha256(text.toByteArray())

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
