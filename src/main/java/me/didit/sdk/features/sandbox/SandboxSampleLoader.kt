package me.didit.sdk.features.sandbox

import android.content.Context
import androidx.annotation.DrawableRes

/** Reads the bundled sample images. */
object SandboxSampleLoader {
    /** The JPEG file of sample [resId] as it is bundled, or null when it cannot be read. */
    fun loadJpegBytes(context: Context, @DrawableRes resId: Int): ByteArray? =
        runCatching { context.resources.openRawResource(resId).use { it.readBytes() } }.getOrNull()
}
