/*
 * Tests camera capture of a passport from document selection through upload, checking the screens
 * and what StubBackend records. CaptureFlow is the shared base. Its @Before grants the camera and
 * installs CameraDevice. toCapture creates the FlowRunner, reads the window size and returns the
 * compose time once the camera is ready. frame and send build and play camera images of that size.
 * pump advances compose and the main looper together until a condition holds. Tests build a frame,
 * set CameraDevice.still so a capture has a photo, then pump until the expected text appears.
 */
package me.didit.sdk.features.document

import android.Manifest
import android.app.Application
import android.graphics.Color
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.WindowCompat
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import com.google.mediapipe.tasks.vision.objectdetector.ObjectDetector
import java.io.File
import java.time.Duration
import me.didit.sdk.VerificationResult
import me.didit.sdk.features.document.camera.ImageProcessor
import me.didit.sdk.models.DocumentType
import me.didit.sdk.testing.CameraDevice
import me.didit.sdk.testing.FlowRunner
import me.didit.sdk.testing.StubBackend
import me.didit.sdk.testing.flowComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Shown on the capture screen both while scanning with no card and when detection is unavailable.
 */
private const val INSTRUCTION = "Place the front of your document inside the frame"

/**
 * The camera capture of a passport through the flow, against the stand-in server, with the
 * phone's cameras of [CameraDevice]: the test plays the frames the back camera sees.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    instrumentedPackages = ["androidx.camera.core"],
    shadows = [CameraDevice.ShadowImageAnalysis::class, CameraDevice.ShadowImageCapture::class],
)
/**
 * Runs with CameraDevice's shadows for image analysis and capture, so frames come from send rather
 * than a real camera.
 */
class DocumentCaptureTest : CaptureFlow() {
    @Test
    fun aCardHeldInTheGuideIsCapturedAutomaticallyAndUploadedFromTheQualityCheck() {
        val token = session()
        toCapture(token)
        assertTrue(shown(INSTRUCTION))
        // isAppearanceLightStatusBars false means light icons, which the dark camera view needs.
        assertFalse("light icons over the camera", darkSystemBarIcons())
        val card = frame(cardScale = 1f)
        // The still must be set before the card is detected, because the automatic capture takes
        // it.
        CameraDevice.still = CameraDevice.jpeg(card, width, height)
        pump { send(card); shown("Check your photo") }
        // The quality check switches the status bar icons back to dark.
        pump { darkSystemBarIcons() }
        // The detector model was written to the app's files directory and is not empty.
        assertTrue(File(app.filesDir, "didit_models/document_detector.tflite").length() > 0)

        compose.onNodeWithText("Confirm").performClick()
        pump { flow.result != null }
        assertTrue(flow.result is VerificationResult.Completed)
        val front = state(token).getAsJsonObject("document").getAsJsonObject("front")
        assertEquals("camera_scan", front.get("capture_method").asString)
        assertEquals("passport", front.get("document_type").asString)
        // Robolectric has no video encoder and its camera2 delivers no still: neither is sent.
        assertEquals(0, front.get("video_segments").asInt)
        assertFalse(front.get("front_camera_image").asBoolean)
        // The event is sent asynchronously, so pump until it is there before reading it.
        pump { events(token).any { it.get("event").asString == "DOCUMENT_CAPTURED" } }
        val captured = events(token).first { it.get("event").asString == "DOCUMENT_CAPTURED" }.getAsJsonObject("data")
        assertEquals("auto", captured.getAsJsonObject("capture_data").get("capture_mode").asString)
        // The missing video is reported as its own event.
        assertTrue(events(token).any { it.get("event").asString == "NO_VIDEO_BLOBS" })
    }

    @Test
    fun aCardInFramesWhoseRowsArePaddedIsCapturedAutomatically() {
        toCapture(session())
        val card = frame(cardScale = 1f)
        CameraDevice.still = CameraDevice.jpeg(card, width, height)
        // The same card, in buffers that carry 64 extra at the end of each row; detection must
        // still find it.
        pump { CameraDevice.sendFrame(card, width, height, rowPadding = 64); shown("Check your photo") }
    }

    @Test
    fun withoutACardInPlaceItKeepsScanningOffersTheButtonAfterTheDelayAndScanAgainReturns() {
        val token = session()
        val opened = toCapture(token)
        // A card at half the guide's width is seen but judged too small.
        pump { send(frame(cardScale = 0.5f)); shown("Move your phone closer") }
        val empty = frame(cardScale = 0f)
        // An empty table brings back the plain instruction.
        pump { send(empty); shown(INSTRUCTION) }
        // The manual button is not offered yet, just after the camera started.
        assertFalse(shown("Take photo"))
        pump(stepMs = 100) { send(empty); shown("Take photo") }
        // The button waited at least 4.5 s of compose time after the camera was ready.
        assertTrue(compose.mainClock.currentTime - opened >= 4_500)
        // The preview never streams under Robolectric: three restarts (10 s), then the stall is reported.
        pump(stepMs = 100) { compose.mainClock.currentTime - opened > 10_000 }
        // The stall is reported as a CAMERA_TIMEOUT event.
        pump { events(token).any { it.get("event").asString == "CAMERA_TIMEOUT" } }

        // A manual photo with no card in it still reaches the quality check.
        CameraDevice.still = CameraDevice.jpeg(empty, width, height)
        compose.onNodeWithText("Take photo").performClick()
        pump { shown("Check your photo") }
        compose.onNodeWithText("Scan again").performClick()
        // Scan again leaves the quality check and returns to the front-side capture screen.
        pump { !shown("Check your photo") && shown("Front of document") }
    }
}

/** The MediaPipe runtime cannot load on this device (its entry class fails to initialize). */
@Implements(ObjectDetector::class)
class ShadowMissingDetectionRuntime {
    companion object {
        /**
         * Robolectric calls __staticInitializer__ in place of the class's static initializer, so
         * loading ObjectDetector throws as a missing native library would.
         */
        @JvmStatic
        @Implementation
        fun __staticInitializer__(): Unit = throw UnsatisfiedLinkError("no mediapipe_tasks_vision_jni")
    }
}

/**
 * The same flow with ObjectDetector's package instrumented so the shadow applies. Without the
 * detection engine, manual capture must be offered at once.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    instrumentedPackages = ["androidx.camera.core", "com.google.mediapipe.tasks.vision.objectdetector"],
    shadows = [
        CameraDevice.ShadowImageAnalysis::class, CameraDevice.ShadowImageCapture::class,
        ShadowMissingDetectionRuntime::class,
    ],
)
class DocumentCaptureWithoutDetectionEngineTest : CaptureFlow() {
    @Test
    fun theButtonIsOfferedAtOnceAndTakesThePhoto() {
        val opened = toCapture(session())
        pump { shown("Take photo") }
        // Under a second, compared with the 4.5 s wait when detection runs.
        assertTrue(compose.mainClock.currentTime - opened < 1_000)
        assertTrue(shown(INSTRUCTION))
        CameraDevice.still = CameraDevice.jpeg(frame(cardScale = 1f), width, height)
        compose.onNodeWithText("Take photo").performClick()
        pump { shown("Check your photo") }
    }
}

/**
 * Base for the camera tests. The order of use matters: camera() before each test, then toCapture
 * (or a subclass's own start) to set flow and the frame size, then frame, send and pump.
 */
abstract class CaptureFlow {
    @get:Rule
    val compose = flowComposeRule()
    val app: Application = ApplicationProvider.getApplicationContext()
    lateinit var flow: FlowRunner
    /**
     * Frame size in pixels. It stays 0 until toCapture or a subclass sets it, and a frame built
     * before then is empty.
     */
    var width = 0
    var height = 0

    @Before
    fun camera() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The camera permission is granted before the flow starts, so the screens never ask for
        // it.
        CameraDevice.install(app)
    }

    /** Closing disposes the screens, so a camera screen left open does not outlive its test. */
    @After
    fun close() {
        // A test that fails before creating a FlowRunner leaves flow unset, so closing is skipped.
        if (::flow.isInitialized) flow.scenario.close()
    }

    /**
     * One id_verification step that allows only a Spanish passport, so selection needs no choice.
     */
    fun session(): String = StubBackend.createSession(
        """{"steps": ["id_verification"], "step_data": {"documents_allowed": {"ESP": {"passport": true}}}}""",
    )

    /** Selection to the capture screen, until its camera is set up; returns the compose time of that. */
    fun toCapture(token: String): Long {
        flow = FlowRunner(compose, token)
        // assertIsEnabled throws while the button is missing or disabled; runCatching turns that
        // into false so pump keeps waiting.
        pump { runCatching { compose.onNodeWithText("Take photo of front").assertIsEnabled() }.isSuccess }
        compose.onNodeWithText("Take photo of front").performClick()
        pump { shown("Front of document") }
        // Frames use the window's decor view size, so each frame is as large as the screen.
        flow.scenario.onActivity { width = it.window.decorView.width; height = it.window.decorView.height }
        // Ready means CameraDevice holds an analyzer and the preparing message is gone, checked
        // every 100 ms.
        pump(stepMs = 100) { CameraDevice.analyzer != null && !shown("Preparing the camera…") }
        // Tests measure delays from this compose time, not wall time.
        return compose.mainClock.currentTime
    }

    /** The camera's view of a card filling [cardScale] of the guide frame on a dark table (0: no card). */
    fun frame(cardScale: Float): IntArray {
        val pixels = IntArray(width * height) { Color.rgb(32, 32, 32) }
        // The card takes 85% of the frame width times cardScale, and its height follows the
        // passport's aspect ratio. With cardScale 0 the width is 0, the loops do nothing and only
        // the table remains.
        val cardWidth = width * 0.85f * cardScale
        val cardHeight = cardWidth / ImageProcessor.aspectRatio(DocumentType.PASSPORT)
        val left = ((width - cardWidth) / 2).toInt()
        val top = ((height - cardHeight) / 2).toInt()
        for (y in top until top + cardHeight.toInt()) {
            for (x in left until left + cardWidth.toInt()) {
                // Light paper with lines of dark print.
                pixels[y * width + x] = if ((y - top) % 10 < 3 && x - left in 10 until cardWidth.toInt() - 10) {
                    Color.rgb(48, 64, 112)
                } else {
                    Color.rgb(176, 196, 222)
                }
            }
        }
        return pixels
    }

    fun send(frame: IntArray) = CameraDevice.sendFrame(frame, width, height)

    /** Runs compose's and the main looper's clocks by [stepMs] at a time until [condition] holds. */
    fun pump(stepMs: Long = 16, condition: () -> Boolean) {
        // A 60 s wall-clock limit, separate from the compose time being advanced.
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            // On timeout, the failure lists every text on screen.
            check(System.currentTimeMillis() < end) { "timed out waiting; on screen: " + texts() }
            compose.mainClock.advanceTimeBy(stepMs)
            // The looper is idled by the same step, so work it posts with a delay stays in step
            // with compose time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            // The real pause gives work running off the main thread time to finish.
            Thread.sleep(5)
        }
    }

    /**
     * An empty substring matches any node that has text, so this collects all visible strings.
     */
    private fun texts() = compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
        .flatMap { it.config.getOrElseNullable(SemanticsProperties.Text) { emptyList() }.orEmpty() }.map { it.text }

    fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    fun darkSystemBarIcons(): Boolean {
        var dark = false
        // The inset controller must be read from the activity through onActivity. True means dark
        // icons over a light bar.
        flow.scenario.onActivity { dark = WindowCompat.getInsetsController(it.window, it.window.decorView).isAppearanceLightStatusBars }
        return dark
    }

    fun state(token: String): JsonObject = StubBackend.record(token).getAsJsonObject("state")

    /**
     * Each call reads a fresh record, so polling it sees events sent later.
     */
    fun events(token: String) = StubBackend.record(token).getAsJsonArray("events").map { it.asJsonObject }
}
