package me.didit.sdk.core.ml

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import kotlin.math.max

/**
 * Judges whether the document's region of a frame is good enough to capture: bright enough,
 * without a large glare and sharp. Brightness and glare come from the region's luminance on a
 * sample grid; sharpness is the variance of the Laplacian at those points (one-pixel neighbours),
 * which is near zero for a blurred or featureless region.
 */
internal object ImageQualityAnalyzer {
    class Result(val isGood: Boolean, val issue: InstructionMessage?)

    private const val SAMPLES_PER_SIDE = 64
    private const val MIN_MEAN_LUMINANCE = 50.0
    private const val GLARE_LUMINANCE = 250
    private const val MAX_GLARE_FRACTION = 0.25
    private const val MIN_LAPLACIAN_VARIANCE = 15.0

    fun analyze(bitmap: Bitmap, rect: Rect): Result {
        val width = rect.width()
        val height = rect.height()
        if (width < 3 || height < 3) return Result(false, null)
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, rect.left, rect.top, width, height)
        fun luminance(x: Int, y: Int): Int {
            val c = pixels[y * width + x]
            return (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000
        }

        val step = max(1, max(width, height) / SAMPLES_PER_SIDE)
        var count = 0
        var sum = 0.0
        var glare = 0
        var laplacianSum = 0.0
        var laplacianSquares = 0.0
        for (y in 1 until height - 1 step step) {
            for (x in 1 until width - 1 step step) {
                val centre = luminance(x, y)
                val laplacian = (4 * centre - luminance(x - 1, y) - luminance(x + 1, y) -
                    luminance(x, y - 1) - luminance(x, y + 1)).toDouble()
                count++
                sum += centre
                if (centre >= GLARE_LUMINANCE) glare++
                laplacianSum += laplacian
                laplacianSquares += laplacian * laplacian
            }
        }
        val mean = sum / count
        val laplacianMean = laplacianSum / count
        val laplacianVariance = laplacianSquares / count - laplacianMean * laplacianMean
        val issue = when {
            mean < MIN_MEAN_LUMINANCE -> InstructionMessage.TOO_DARK
            glare.toDouble() / count > MAX_GLARE_FRACTION -> InstructionMessage.GLARE
            laplacianVariance < MIN_LAPLACIAN_VARIANCE -> InstructionMessage.BLURRY
            else -> null
        }
        return Result(issue == null, issue)
    }
}
