/*
 * Tests the face step with CaptureFlow's pump and CameraDevice, playing synthetic front-camera
 * frames of a fixed 120×160 size. Flow tests start at the selfie through toSelfie. They feed
 * frames built by face until a guidance text, an automatic capture or the manual button appears,
 * then check StubBackend's record. One test drives FaceDetectionManager directly with a fixed
 * detection box and counts its callbacks. The liveness test finds the WebView the flow opens,
 * loads its page over HTTP and sends messages straight to the JavaScript interface it registered.
 */
package me.didit.sdk.features.face

import android.graphics.Color
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlin.math.pow
import me.didit.sdk.VerificationResult
import me.didit.sdk.features.document.CaptureFlow
import me.didit.sdk.features.face.detection.FaceDetectionManager
import me.didit.sdk.features.face.detection.FaceDetectionResult
import me.didit.sdk.features.face.models.FaceInstruction
import me.didit.sdk.features.face.webview.SdkBridgeInterface
import me.didit.sdk.testing.CameraDevice
import me.didit.sdk.testing.FlowRunner
import me.didit.sdk.testing.StubBackend
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

private const val PLACE_HEAD = "Place your face inside the circle"

/**
 * The face step through the flow, against the stand-in server, with the phone's cameras of
 * [CameraDevice]: the test plays the frames the front camera sees.
 */
@RunWith(RobolectricTestRunner::class)
// The front camera mirrors each frame with a matrix, which only the native graphics draw.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    instrumentedPackages = ["androidx.camera.core"],
    shadows = [CameraDevice.ShadowImageAnalysis::class, CameraDevice.ShadowImageCapture::class],
)
class FaceStepTest : CaptureFlow() {
    @Before
    fun frameSize() {
        // Runs after CaptureFlow.camera(). The size is fixed here because toSelfie does not read
        // the window.
        width = 120
        height = 160
    }

    @Test
    fun aFaceInTheCircleIsGuidedCapturedByItselfAndUploaded() {
        val token = StubBackend.createSession("""{"steps": ["face"]}""")
        toSelfie(token)
        // A face 0.2 of the frame wide is seen but too small.
        pump { send(face(0.2f)); shown("Move closer to the camera") }
        val near = face(0.55f)
        CameraDevice.still = CameraDevice.jpeg(near, width, height)
        pump { send(near); shown("Stay steady") }
        // Keeping the near face steady leads to an automatic capture and the step's end.
        pump { send(near); flow.result != null }

        assertTrue(flow.result is VerificationResult.Completed)
        val selfie = state(token).getAsJsonObject("face")
        assertEquals("auto", selfie.get("capture_mode").asString)
        // The stored selfie width is the still's width, which equals the frame width of 120.
        assertEquals(width, selfie.get("width").asInt)
    }

    @Test
    fun aSteadyHoldThatCapturesStaysRecognised() {
        val manager = FaceDetectionManager()
        val told = mutableListOf<FaceInstruction>()
        var captures = 0
        manager.onInstructionChange = { told += it }
        manager.onAutoCapture = { captures++ }
        // A 60×80 box centred in a 120×160 frame, with confidence 0.95.
        val face = FaceDetectionResult(RectF(30f, 40f, 90f, 120f), 0.95f, emptyList())
        // More than 25 steady frames over more than a second.
        repeat(40) {
            // Feeding stops after the first capture, so the later passes only wait. The asserts
            // then show exactly one capture and that RECOGNISED is kept, not reset.
            if (captures == 0) manager.handleDetectionResult(face, 120f, 160f)
            Thread.sleep(50)
        }
        assertEquals(1, captures)
        assertEquals(FaceInstruction.RECOGNISED, manager.currentInstruction.value)
        assertEquals(FaceInstruction.RECOGNISED, told.last())
    }

    @Test
    fun withoutAFaceTheButtonComesAfterTheDelayAndSendsThePhoto() {
        val token = StubBackend.createSession("""{"steps": ["face"]}""")
        val opened = toSelfie(token)
        val empty = face(0f)
        // More than a second of compose time with no face still shows only the instruction.
        pump { send(empty); compose.mainClock.currentTime - opened > 1_000 }
        assertTrue(shown(PLACE_HEAD))
        assertFalse(shown("Take selfie"))
        pump(stepMs = 100) { send(empty); shown("Take selfie") }
        // The manual button came at least 4.9 s after the camera was ready.
        assertTrue(compose.mainClock.currentTime - opened >= 4_900)

        CameraDevice.still = CameraDevice.jpeg(empty, width, height)
        compose.onNodeWithText("Take selfie").performClick()
        pump { flow.result != null }
        assertTrue(flow.result is VerificationResult.Completed)
        assertEquals("manual", state(token).getAsJsonObject("face").get("capture_mode").asString)
    }

    @Test
    fun theLivenessPageBridgePassesItsEventsOnAndItsCompletionEndsTheStep() {
        // With active liveness on, the step shows a WebView page instead of the camera.
        val token = StubBackend.createSession("""{"steps": ["face"], "step_data": {"face_active_liveness": true}}""")
        flow = FlowRunner(compose, token)
        var page: WebView? = null
        // The decor view is searched again on each pass until a WebView is attached.
        pump { flow.scenario.onActivity { page = find(it.window.decorView) }; page != null }
        val url = "${StubBackend.url}/v3/session/$token/face/liveness/"
        assertEquals(url, shadowOf(page).lastLoadedUrl)
        // The page is fetched over HTTP to check that its script posts events through SdkBridge.
        val html = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() }
        assertTrue(html.contains("SdkBridge.postMessage(JSON.stringify({event: event}))"))

        val bridge = shadowOf(page).getJavascriptInterface("SdkBridge") as SdkBridgeInterface
        // Empty, malformed and event-less messages, and liveness_cancelled, all leave the result
        // null 500 ms later.
        for (message in listOf("", "not json", "{}", """{"event": ""}""", """{"event": "liveness_cancelled"""")) {
            bridge.postMessage(message)
        }
        pump { compose.mainClock.currentTime > 500 }
        assertNull(flow.result)

        // What the page's script does once its challenges are done.
        StubBackend.post("/v3/session/$token/face/liveness/", """{"challenges": ["turn_left", "turn_right", "blink"]}""")
        // After the results are posted, the completion event ends the step as Completed.
        bridge.postMessage("""{"event": "liveness_completed"}""")
        pump { flow.result != null }
        assertTrue(flow.result is VerificationResult.Completed)
        assertTrue(state(token).has("face_liveness"))
    }

    /** Starts the flow at the selfie, until its camera is set up; returns the compose time of that. */
    private fun toSelfie(token: String): Long {
        flow = FlowRunner(compose, token)
        pump(stepMs = 100) { CameraDevice.analyzer != null && shown(PLACE_HEAD) }
        return compose.mainClock.currentTime
    }

    /**
     * Depth-first search that returns the first WebView found.
     */
    private fun find(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }

    /** The front camera's view: a face [scale] of the frame wide (skin, dark eyes and mouth) in its middle, on a blue wall. */
    private fun face(scale: Float): IntArray {
        // rx is half the face width and ry is 1.3 times that. For example, scale 0.55 on 120 px
        // gives rx 33 and ry 42.9.
        val rx = width * scale / 2
        val ry = rx * 1.3f
        val cx = width / 2f
        val cy = height / 2f
        return IntArray(width * height) { i ->
            val x = i % width + 0.5f
            val y = i / width + 0.5f
            // True when the point lies inside the ellipse centred at (ex, ey) with semi-axes ax
            // and ay.
            fun inside(ex: Float, ey: Float, ax: Float, ay: Float) = ((x - ex) / ax).pow(2) + ((y - ey) / ay).pow(2) <= 1f
            when {
                // Checking scale 0 first means the ellipse test, which would divide by rx = 0, is
                // never reached.
                scale == 0f || !inside(cx, cy, rx, ry) -> Color.rgb(40, 60, 90)
                // Two eyes sit 0.35 rx to each side and 0.2 ry above the centre, and the mouth
                // sits 0.45 ry below it.
                inside(cx - 0.35f * rx, cy - 0.2f * ry, 0.12f * rx, 0.08f * ry) ||
                    inside(cx + 0.35f * rx, cy - 0.2f * ry, 0.12f * rx, 0.08f * ry) ||
                    inside(cx, cy + 0.45f * ry, 0.3f * rx, 0.06f * ry) -> Color.rgb(50, 30, 30)
                else -> Color.rgb(224, 172, 140)
            }
        }
    }
}
