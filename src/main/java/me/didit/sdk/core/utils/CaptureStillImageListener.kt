package me.didit.sdk.core.utils

import android.graphics.BitmapFactory
import android.media.ImageReader
import android.util.Log
import kotlinx.coroutines.CancellableContinuation
import java.util.concurrent.atomic.AtomicBoolean

/**
 * `ImageReader.OnImageAvailableListener` that drains the latest JPEG
 * frame, closes the image, decodes the bytes into a [Bitmap] and
 * mirrors the result before finishing the attempt.
 */
internal class CaptureStillImageListener(
    private val resumed: AtomicBoolean,
    private val cont: CancellableContinuation<FrontCameraCapture.AttemptOutcome>,
) : ImageReader.OnImageAvailableListener {
    /**
     * Every path below ends in exactly one finish call with the same resumed flag and
     * continuation.
     */
    override fun onImageAvailable(reader: ImageReader) {
        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[FrontCameraCapture] onImageAvailable")
        // The latest image is taken and older queued ones are skipped. Null means no image was
        // ready and is reported as NO_IMAGE_DELIVERED.
        val image = reader.acquireLatestImage()
        if (image == null) {
            if (SdkLogger.isEnabled) Log.w("DiditSDK", "[FrontCameraCapture] acquireLatestImage returned null")
            FrontCameraCapture.finish(
                resumed,
                cont,
                FrontCameraCapture.AttemptOutcome(bitmap = null, failure = FrontCaptureFailure.NO_IMAGE_DELIVERED),
            )
            return
        }
        // Copy the bytes inside the try so the image is always closed;
        // decoding happens after the image has been released.
        val (jpegBytes, byteCount) = try {
            val plane = image.planes[0]
            val buf = plane.buffer
            // For a JPEG image the first plane holds the whole compressed stream, so remaining()
            // is its byte length.
            val size = buf.remaining()
            val bytes = ByteArray(size).also { buf.get(it) }
            bytes to size
        } finally {
            image.close()
        }
        // Undecodable bytes give null here rather than an exception.
        val decoded = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.size)
        if (decoded == null) {
            if (SdkLogger.isEnabled) {
                Log.w("DiditSDK", "[FrontCameraCapture] JPEG bytes ($byteCount) failed to decode")
            }
            FrontCameraCapture.finish(
                resumed,
                cont,
                FrontCameraCapture.AttemptOutcome(bitmap = null, failure = FrontCaptureFailure.IMAGE_DECODE_FAILED),
            )
            return
        }

        // Only the mirrored bitmap is returned; the decoded one is not passed on.
        val mirrored = FrontCameraCapture.mirrorBitmap(decoded)
        FrontCameraCapture.finish(resumed, cont, FrontCameraCapture.AttemptOutcome(bitmap = mirrored, failure = null))
    }
}
