/*
 * Guesses whether the app runs in an emulator from build properties alone; one matching property
 * is enough.
 */
package me.didit.sdk.core.utils

import android.os.Build

/**
 * The checks are joined by OR. The generic brand test only counts when the device is generic too.
 */
object DeviceInfo {
    /** Best-effort: the build properties of the common emulator images. */
    fun isRunningOnEmulator(): Boolean =
        Build.FINGERPRINT.startsWith("generic") ||
            Build.FINGERPRINT.contains("emulator") ||
            Build.MODEL.contains("Emulator") ||
            Build.MODEL.contains("Android SDK built for") ||
            Build.HARDWARE in setOf("goldfish", "ranchu") ||
            Build.PRODUCT.startsWith("sdk") ||
            (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
}
