package me.didit.sdk.features.document.camera

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import kotlin.math.max
import me.didit.sdk.models.DocumentType
import me.didit.sdk.ui.theme.DiditDimensions

/** Size checks and JPEG encoding of document images. */
object ImageProcessor {
    /** The shorter side of a usable image, in pixels. */
    private const val MIN_IMAGE_SIDE = 300

    /** Longest side of an uploaded image; larger ones are scaled down. */
    private const val MAX_UPLOAD_SIDE = 2048
    private const val UPLOAD_JPEG_QUALITY = 90

    /** Longest side of an image shown on screen. */
    private const val MAX_DISPLAY_SIDE = 1280

    private const val MB = 1024 * 1024
    private const val MAX_FILE_SIZE = 10 * MB
    private const val MAX_POA_PDF_SIZE = 20 * MB

    /** Passport data page (ID-3 format, 125 x 88 mm). */
    private const val PASSPORT_ASPECT_RATIO = 125f / 88f

    /** [bitmap] scaled to at most [MAX_UPLOAD_SIDE] as a JPEG, or null when it cannot be encoded. */
    fun compressForFileUpload(bitmap: Bitmap): ByteArray? = runCatching {
        compressToJpeg(scaledDown(bitmap, MAX_UPLOAD_SIDE), UPLOAD_JPEG_QUALITY).takeIf { it.isNotEmpty() }
    }.getOrNull()

    fun compressToJpeg(bitmap: Bitmap, quality: Int): ByteArray {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
        return out.toByteArray()
    }

    fun isImageDimensionsValid(bitmap: Bitmap): Boolean = minOf(bitmap.width, bitmap.height) >= MIN_IMAGE_SIDE

    fun isFileSizeValid(data: ByteArray): Boolean = data.size <= MAX_FILE_SIZE

    /** Whether a proof-of-address file fits its limit (larger for PDFs), with its size in MB. */
    fun isPoaFileSizeValid(data: ByteArray, isPdf: Boolean): Pair<Boolean, Double> =
        Pair(data.size <= if (isPdf) MAX_POA_PDF_SIZE else MAX_FILE_SIZE, data.size.toDouble() / MB)

    fun resizeForDisplay(bitmap: Bitmap): Bitmap = scaledDown(bitmap, MAX_DISPLAY_SIDE)

    /** Width over height of the document's frame. */
    fun aspectRatio(type: DocumentType): Float =
        if (type == DocumentType.PASSPORT) PASSPORT_ASPECT_RATIO else DiditDimensions.documentFrameAspectRatio

    private fun scaledDown(bitmap: Bitmap, maxSide: Int): Bitmap {
        val longest = max(bitmap.width, bitmap.height)
        if (longest <= maxSide) return bitmap
        val scale = maxSide.toFloat() / longest
        return Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
    }
}
