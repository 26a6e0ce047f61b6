/*
 * Fakes a phone's camera hardware under Robolectric, so that CameraX can open the cameras and the
 * screens receive frames and photos. install resets the shared state and registers camera2 devices
 * through addCamera. ShadowImageAnalysis captures the analyzer a screen sets, and
 * ShadowImageCapture answers takePicture with the still JPEG. Tests then push pixels through the
 * captured analyzer with sendFrame, or set still before the screen captures. Both paths hand the
 * screen a Frame, a minimal single-plane ImageProxy.
 */
package me.didit.sdk.testing

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.Image
import android.util.Size
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.ImmutableImageInfo
import androidx.camera.core.impl.TagBundle
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import javax.imageio.ImageIO
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

/**
 * A phone's cameras under Robolectric: camera2 devices (a back camera with a flash, a front one)
 * that CameraX and the front still open, plus the two streams a device delivers and Robolectric
 * does not: the analysis frames ([sendFrame], as the frame the camera sees) and the still photo
 * ([still], a JPEG), with [ShadowImageAnalysis] and [ShadowImageCapture] installed.
 */
object CameraDevice {
    /**
     * The JPEG returned by the next takePicture; while it is null, a capture never calls back.
     */
    @Volatile var still: ByteArray? = null
    /**
     * Set by each setAnalyzer call, replacing the one before; while it is null, sendFrame returns
     * false.
     */
    @Volatile internal var analyzer: Pair<Executor, ImageAnalysis.Analyzer>? = null

    fun install(context: Context, front: Boolean = true) {
        // Cleared so that a photo or analyzer left by an earlier test in the same process is not
        // reused.
        still = null
        analyzer = null
        // Camera "0" faces back, and "1" faces front unless front is false.
        addCamera(context, "0", CameraCharacteristics.LENS_FACING_BACK)
        if (front) addCamera(context, "1", CameraCharacteristics.LENS_FACING_FRONT)
    }

    fun addCamera(context: Context, id: String, facing: Int) {
        // Both cameras share a 90-degree sensor, full hardware level and a 1920 x 1440 active
        // array; only the back camera reports a flash.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, facing)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 1920, 1440))
            set(CameraCharacteristics.FLASH_INFO_AVAILABLE, facing == CameraCharacteristics.LENS_FACING_BACK)
            set(
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE),
            )
            // Internal formats: BLOB (JPEG), IMPLEMENTATION_DEFINED (preview), YUV_420_888.
            val sizes = StreamConfigurationMapBuilder.newBuilder()
            // Each of the three formats gets the same four 4:3 sizes, largest first.
            for (format in listOf(0x21, 0x22, 0x23)) {
                for (size in listOf(Size(1920, 1440), Size(1280, 960), Size(640, 480), Size(320, 240))) {
                    sizes.addOutputSize(format, size)
                }
            }
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build())
        }
        // Registers the device with the CameraManager under its id, where CameraX enumerates
        // cameras.
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera(id, characteristics)
    }

    /**
     * Hands [argb] (width x height) to the camera's analyzer, each row but the last followed by
     * [rowPadding] bytes, as some devices' planes have them; false until the camera set one up.
     */
    fun sendFrame(argb: IntArray, width: Int, height: Int, rowPadding: Int = 0): Boolean {
        // Returns false before any screen has set an analyzer.
        val (executor, analyzer) = analyzer ?: return false
        // Written by the platform's own Bitmap, so the frame has the byte order its copyPixelsFromBuffer reads.
        val rgba = ByteBuffer.allocate(argb.size * 4)
        Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(rgba)
        // Bytes per row, padding included: width 2 with padding 3 gives 8 + 3 = 11.
        val rowStride = width * 4 + rowPadding
        // The last row carries no padding: width 2, height 3 and padding 3 give 11 * 2 + 8 = 30
        // bytes.
        val plane = ByteBuffer.allocate(rowStride * (height - 1) + width * 4)
        for (y in 0 until height) {
            // Each packed row of width * 4 bytes goes to the start of its padded row, and the
            // padding bytes stay zero.
            plane.position(y * rowStride)
            plane.put(rgba.array(), y * width * 4, width * 4)
        }
        // Rewound so the analyzer reads from byte 0.
        plane.rewind()
        // analyze runs on the analyzer's own executor; any exception while handing the frame over,
        // including one from an executor that runs it inline, yields false.
        return runCatching { executor.execute { analyzer.analyze(Frame(width, height, plane, 0x1, rowStride)) } }.isSuccess
    }

    /**
     * Encodes the ARGB pixels as a JPEG; TYPE_INT_RGB drops the alpha channel.
     */
    fun jpeg(argb: IntArray, width: Int, height: Int): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        image.setRGB(0, 0, width, height, argb, 0, width)
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    /**
     * One plane with a pixel stride of 4 over the given buffer; close does nothing and getImage is
     * null, so the proxy only works through its planes.
     */
    private class Frame(
        private val width: Int, private val height: Int, private val data: ByteBuffer, private val format: Int,
        private val stride: Int = width * 4,
    ) : ImageProxy {
        /**
         * The crop starts as the full frame, and setCropRect(null) restores that.
         */
        private var crop = Rect(0, 0, width, height)
        private val plane = object : ImageProxy.PlaneProxy {
            override fun getRowStride() = stride
            override fun getPixelStride() = 4
            override fun getBuffer(): ByteBuffer = data
        }

        override fun close() = Unit
        override fun getCropRect() = crop
        override fun setCropRect(rect: Rect?) { crop = rect ?: Rect(0, 0, width, height) }
        override fun getFormat() = format
        override fun getHeight() = height
        override fun getWidth() = width
        override fun getPlanes() = arrayOf(plane)
        /**
         * Zero timestamp and rotation, with an identity matrix, so no rotation is applied to the
         * frame.
         */
        override fun getImageInfo(): ImageInfo =
            ImmutableImageInfo.create(TagBundle.emptyBundle(), 0L, 0, android.graphics.Matrix(), 0)
        override fun getImage(): Image? = null

        companion object {
            /**
             * Wraps the JPEG bytes unchanged as the only plane and reports the photo's decoded
             * size.
             */
            fun still(jpeg: ByteArray, width: Int, height: Int): ImageProxy = Frame(width, height, ByteBuffer.wrap(jpeg), 0x100)
        }
    }

    @Implements(ImageAnalysis::class)
    class ShadowImageAnalysis {
        @Implementation
        fun setAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) {
            // Keeps the screen's executor and analyzer for sendFrame in place of the real analysis
            // pipeline.
            CameraDevice.analyzer = executor to analyzer
        }
    }

    @Implements(ImageCapture::class)
    class ShadowImageCapture {
        @Implementation
        fun takePicture(executor: Executor, callback: ImageCapture.OnImageCapturedCallback) {
            // With no still set, the capture stays pending and the callback never fires.
            val jpeg = still ?: return
            // The size is read from the JPEG itself, so the proxy reports the photo's real
            // dimensions.
            val size = ImageIO.read(jpeg.inputStream()).let { it.width to it.height }
            // The result is delivered on the caller's executor, as CameraX delivers it.
            executor.execute { callback.onCaptureSuccess(Frame.still(jpeg, size.first, size.second)) }
        }
    }
}
