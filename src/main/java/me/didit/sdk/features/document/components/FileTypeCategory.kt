package me.didit.sdk.features.document.components

import me.didit.sdk.R

/**
 * The kind of a picked file. Images show a preview; PDFs and TIFFs (which have none) show an
 * icon instead.
 */
enum class FileTypeCategory {
    IMAGE,
    PDF,
    TIFF;

    val shouldShowIcon: Boolean get() = this != IMAGE

    val iconResId: Int get() = R.drawable.ic_document_upload

    companion object {
        /** From the MIME type, or the name's extension when the type is generic; other documents count as PDF. */
        fun from(mimeType: String, fileName: String): FileTypeCategory {
            val extension = fileName.substringAfterLast('.', "").lowercase()
            return when {
                mimeType == "image/tiff" || extension == "tif" || extension == "tiff" -> TIFF
                mimeType.startsWith("image/") || extension in setOf("jpg", "jpeg", "png", "webp", "heic") -> IMAGE
                else -> PDF
            }
        }
    }
}
