package me.didit.sdk.features.document.components

import androidx.annotation.DrawableRes
import me.didit.sdk.R

/** The kind of a chosen file, for how it is previewed. */
enum class FileTypeCategory(@DrawableRes val iconResId: Int) {
    IMAGE(R.drawable.ic_file_image),
    PDF(R.drawable.ic_file_pdf),
    TIFF(R.drawable.ic_file_image);

    /** Shown as an icon rather than as a preview of its picture. */
    val shouldShowIcon: Boolean
        get() = this != IMAGE

    companion object {
        private val TIFF_EXTENSIONS = setOf("tif", "tiff")
        private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "gif", "webp", "heic", "heif", "bmp")

        /** By MIME type, else by the name's extension; files that are not pictures count as documents ([PDF]). */
        fun from(mimeType: String?, fileName: String? = null): FileTypeCategory {
            val extension = fileName?.substringAfterLast('.', "")?.lowercase()
            return when {
                mimeType == "image/tiff" || extension in TIFF_EXTENSIONS -> TIFF
                mimeType?.startsWith("image/") == true || extension in IMAGE_EXTENSIONS -> IMAGE
                else -> PDF
            }
        }
    }
}
