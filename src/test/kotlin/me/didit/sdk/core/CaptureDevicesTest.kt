/*
 * Exercises the capture device code under Robolectric. It covers the front still capture's failure
 * and retry paths, the video segment recorder with an encoder that outputs nothing, the
 * abandoned-open gate, and the image quality verdicts. Frames are 200×120 bitmaps painted from a
 * colour function. A front still runs as a coroutine on the main dispatcher, and the test advances
 * the main looper until that coroutine stores its result.
 */
package me.didit.sdk.core

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import me.didit.sdk.core.ml.ImageQualityAnalyzer
import me.didit.sdk.core.ml.InstructionMessage
import me.didit.sdk.core.ml.VideoSegmentRecorder
import me.didit.sdk.core.utils.AbandonedCallbackGate
import me.didit.sdk.core.utils.FrontCameraCapture
import me.didit.sdk.core.utils.FrontCaptureFailure
import me.didit.sdk.core.utils.FrontCaptureResult
import me.didit.sdk.testing.CameraDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The capture's device pieces: the front still, the video recorder, and the quality rules of a frame. */
@RunWith(RobolectricTestRunner::class)
class CaptureDevicesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun frontStillRetriesAStillThatRobolectricsCamera2NeverDeliversButNoTerminalFailure() {
        // Without the camera permission, NO_CAMERA_PERMISSION comes back after one attempt even
        // though no front lens exists. This shows permission is checked before the lens search and
        // that neither failure is retried.
        CameraDevice.install(app, front = false)
        val denied = frontStill()
        assertEquals(FrontCaptureFailure.NO_CAMERA_PERMISSION to 1, denied.failure to denied.attempts)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val noFront = frontStill()
        assertEquals(FrontCaptureFailure.NO_FRONT_CAMERA to 1, noFront.failure to noFront.attempts)

        // The front camera opens and configures its session, but no image reaches the reader under
        // Robolectric: each attempt times out, and the second leaves too little of the 8 s budget.
        CameraDevice.addCamera(app, "1", CameraCharacteristics.LENS_FACING_FRONT)
        val timedOut = frontStill()
        assertEquals(FrontCaptureFailure.CAPTURE_TIMEOUT to 2, timedOut.failure to timedOut.attempts)
        assertNull(timedOut.bitmap)
        // The elapsed time lies past 6 s but within the 8 s budget, which matches two attempts
        // that each ran into their timeout.
        assertTrue(timedOut.elapsedMs in 6_000..8_000)
    }

    @Test
    fun recorderIsFollowedUntilRobolectricsEncoderProducesNothingAndLeavesNoEmptySegments() {
        val recorder = VideoSegmentRecorder(app)
        // This frame arrives before start, so it goes through the recorder's not-recording path.
        recorder.processFrame(frame { x, _ -> x })
        recorder.start()
        // 40 frames at 15 fps: a segment rotation at 2 s, then the last segment on stop.
        repeat(40) { i -> recorder.processFrame(frame { x, y -> x * y + i }) }
        // stop returns no segments, and the cache scan shows no empty segment files were left
        // behind. A second stop also returns an empty list, so stopping twice does no harm.
        assertEquals(emptyList<Any>(), recorder.stop())
        assertTrue(app.cacheDir.listFiles().orEmpty().none { it.name.startsWith("document_segment_") })
        assertEquals(emptyList<Any>(), recorder.stop())
    }

    @Test
    fun theFrontCameraLooperWaitsForAnAbandonedOpenUntilItSettlesOrTheGraceEnds() {
        // In the first gate, shutdown during a pending open returns false (wait), and the later
        // settle returns true. Grace expiry after that returns false. In the second gate the order
        // is reversed: grace returns true and a late settle returns false. So in both orders
        // exactly one event releases the looper. With no open pending, shutdown returns true at
        // once.
        AbandonedCallbackGate().run {
            assertFalse(onOpenSubmitted())
            assertFalse(onShutdownRequested())
            assertTrue(onOpenSettled())
            assertFalse(onGraceExpired())
        }
        AbandonedCallbackGate().run {
            onOpenSubmitted()
            assertFalse(onShutdownRequested())
            assertTrue(onGraceExpired())
            assertFalse(onOpenSettled())
        }
        assertTrue(AbandonedCallbackGate().onShutdownRequested())
    }

    @Test
    fun imageQualityAsksForLightAndNoGlareAndPassesOnlyARegionWithDetail() {
        val paper = Color.rgb(176, 196, 222)
        val print = Color.rgb(48, 64, 112)
        // Each case is analysed over Rect(10, 10, 190, 110). Dark stripes on dark grey give
        // TOO_DARK, and a white left half gives GLARE. Flat paper with no edges gives BLURRY. Only
        // striped print on paper passes with no issue.
        fun issue(color: (Int, Int) -> Int) =
            ImageQualityAnalyzer.analyze(frame { x, y -> color(x, y) }, Rect(10, 10, 190, 110)).issue
        assertEquals(InstructionMessage.TOO_DARK, issue { _, y -> if (y % 10 < 3) Color.BLACK else Color.rgb(40, 40, 40) })
        assertEquals(InstructionMessage.GLARE, issue { x, y -> if (x < 100) Color.WHITE else if (y % 10 < 3) print else paper })
        assertEquals(InstructionMessage.BLURRY, issue { _, _ -> paper })
        assertNull(issue { _, y -> if (y % 10 < 3) print else paper })
    }

    /**
     * Pixel i is painted with x = i % 200 and y = i / 200, so the colour function fills the frame
     * row by row.
     */
    private fun frame(color: (Int, Int) -> Int): Bitmap =
        Bitmap.createBitmap(IntArray(200 * 120) { color(it % 200, it / 200) }, 200, 120, Bitmap.Config.ARGB_8888)

    private fun frontStill(): FrontCaptureResult {
        var result: FrontCaptureResult? = null
        // Robolectric runs Dispatchers.Main on the paused main looper. The loop below advances
        // that looper 50 ms of fake time per pass, which lets the capture's timeouts fire. The 30
        // s wall-clock limit turns a hang into a failed check.
        CoroutineScope(Dispatchers.Main).launch { result = FrontCameraCapture.capture(app) }
        val end = System.currentTimeMillis() + 30_000
        while (result == null) {
            check(System.currentTimeMillis() < end) { "front still did not finish" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(2)
        }
        return result!!
    }
}
