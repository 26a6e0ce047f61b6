/*
 * Tests the document step from selection through upload, run by FlowRunner against sessions
 * created in StubBackend. Each test builds a session from a step_data fragment, optionally with
 * config. It then drives the screens by their visible text and checks the stored state and events
 * of StubBackend's record for that token. The quality check test replaces the flow's content with
 * DocumentQualityCheckScreen alone, so its callbacks can be observed directly. The helpers shown
 * and enabled only query, while waitFor lets the flow run until a condition holds.
 */
package me.didit.sdk.features.document

import android.graphics.Bitmap
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.google.gson.JsonObject
import me.didit.sdk.VerificationResult
import me.didit.sdk.features.document.ui.DocumentCaptureSide
import me.didit.sdk.features.document.ui.DocumentQualityCheckScreen
import me.didit.sdk.features.document.upload.DocumentUploadManager
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.testing.FlowRunner
import me.didit.sdk.testing.PickedFiles
import me.didit.sdk.testing.StubBackend
import me.didit.sdk.testing.flowComposeRule
import me.didit.sdk.testing.jpeg
import me.didit.sdk.testing.pickFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The document step through the flow: selection, gallery upload, quality check, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class DocumentStepTest {
    @get:Rule
    val compose = flowComposeRule()

    @Before
    fun files() {
        // Installs PickedFiles before each test, so pickFile can hand files to the flow.
        PickedFiles.install()
    }

    @Test
    fun selectionWithTwoCountriesShowsEachCountrysDocumentsAndContinuesToTheUpload() {
        // France has only its passport enabled and is the expected country. Both capture methods
        // are allowed, so the upload screen also offers the camera.
        val token = session(
            """"documents_allowed": {"ESP": {"id_card": true, "passport": true}, "FRA": {"id_card": false, "passport": true}},
               "country_expected": "FRA", "image_capture_methods_allowed": ["upload", "camera_scan"]"""
        )
        val flow = FlowRunner(compose, token)
        // France is preselected because it is the expected country, and only its enabled document
        // is listed.
        flow.waitFor { shown("France") && enabled("Continue") }
        assertTrue(shown("Passport"))
        assertFalse(shown("ID card"))

        compose.onNodeWithText("Change").performClick()
        flow.waitFor { shown("Spain") }
        compose.onNodeWithText("Spain").performClick()
        // No document is tapped after choosing Spain. The event checked below shows the ID card
        // was the chosen one.
        flow.waitFor { shown("ID card") && enabled("Continue") }
        compose.onNodeWithText("Continue").performClick()

        flow.waitFor { shown("Upload the front of your document") }
        assertTrue(shown("Spain") && shown("ID card") && shown("Take photo of front"))
        // Pressing Continue records a BUTTON_CLICKED event with the chosen type and country.
        flow.waitFor { events(token).any { it.get("event").asString == "BUTTON_CLICKED" } }
        val data = events(token).first { it.get("event").asString == "BUTTON_CLICKED" }.getAsJsonObject("data")
        assertEquals("id_card", data.get("document_type").asString)
        assertEquals("ESP", data.get("country_code").asString)
    }

    @Test
    fun aGalleryImageOfATwoSidedDocumentAsksForTheBackThenEndsTheStep() {
        val token = session(""""documents_allowed": {"ESP": {"id_card": true}}, "image_capture_methods_allowed": ["upload"]""")
        val flow = toUpload(token)
        // With upload as the only allowed method, no camera button is offered.
        assertFalse(shown("Take photo of front"))

        pickFile(compose, flow, "Photo library", "front.jpg", "image/jpeg", jpeg(800, 500))
        flow.waitFor { shown("Confirm") }
        compose.onNodeWithText("Confirm").performClick()
        // An ID card has two sides, so confirming the front asks for the back.
        flow.waitFor { shown("Upload the back of your document") }
        pickFile(compose, flow, "Photo library", "back.jpg", "image/jpeg", jpeg(800, 500))
        flow.waitFor { shown("Confirm") }
        compose.onNodeWithText("Confirm").performClick()

        assertTrue(flow.awaitResult() is VerificationResult.Completed)
        val document = state(token).getAsJsonObject("document")
        // Both sides are stored with the same type, country, method and content type.
        for (side in listOf("front", "back")) {
            val stored = document.getAsJsonObject(side)
            assertEquals("id_card", stored.get("document_type").asString)
            assertEquals("ESP", stored.get("country").asString)
            assertEquals("upload", stored.get("capture_method").asString)
            assertEquals("image/jpeg", stored.get("content_type").asString)
        }
    }

    @Test
    fun pdfsAreSizeCheckedAndAnEncryptedOneNeedsItsPassword() {
        // The config's pdf_password is the password StubBackend accepts: "guess" below is refused
        // and "secret" is accepted.
        val token = session(
            """"documents_allowed": {"ESP": {"passport": true}}, "image_capture_methods_allowed": ["upload"]""",
            config = """{"document": {"pdf_password": "secret"}}""",
        )
        val flow = toUpload(token)

        // Too large: refused on the device, nothing is sent.
        pickFile(compose, flow, "PDF files", "big.pdf", "application/pdf", ByteArray(11 * 1024 * 1024))
        flow.waitFor { shown("The file is too large. Please choose a smaller file.") }
        compose.onNodeWithText("OK").performClick()
        // The state has no document entry at all after the refused file.
        assertNull(state(token).get("document"))

        // A minimal PDF whose object references /Encrypt, so it is treated as password protected.
        pickFile(compose, flow, "PDF files", "locked.pdf", "application/pdf", "%PDF-1.7\n1 0 obj << /Encrypt 2 0 R >> endobj\n%%EOF".toByteArray())
        flow.waitFor { shown("Confirm") }
        compose.onNodeWithText("Confirm").performClick()
        // The password is asked for only after Confirm, not when the file is picked.
        flow.waitFor { shown("This PDF is password protected. Enter the password to open it.") }
        unlock(flow, "guess")
        flow.waitFor { shown("Incorrect password. Please try again.") }
        unlock(flow, "secret")

        assertTrue(flow.awaitResult() is VerificationResult.Completed)
        val front = state(token).getAsJsonObject("document").getAsJsonObject("front")
        // The stored front is marked as password protected and kept as a PDF.
        assertTrue(front.get("password_protected").asBoolean)
        assertEquals("application/pdf", front.get("content_type").asString)
    }

    @Test
    fun theQualityCheckUploadsACapturedSideAndFollowsASessionThatMovedOn() {
        val token = session(""""documents_allowed": {"ESP": {"passport": true}}""")
        val flow = FlowRunner(compose, token)
        // Camera scan is the only method: the selection offers the photo and hands over to the capture.
        flow.waitFor { enabled("Take photo of front") }
        compose.onNodeWithText("Take photo of front").performClick()
        // The selection screen must be gone before the content is replaced. Otherwise the flow's
        // own screens could still be updating.
        flow.waitFor { !shown("Select your document") }

        var completed: NextStepResponse? = null
        var advanced: SessionCurrentStep? = null
        val photo = Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888)
        // Built by hand so the screen can run without the camera. The asserts below expect its two
        // byte arrays as two video segments and its last bitmap as a front-camera image.
        val captured = CapturedDocument(photo, null, mapOf("trigger" to "manual"), "hash", listOf(ByteArray(8), ByteArray(8)), photo)
        // setContent swaps the activity's UI for this screen alone, so its callbacks set the
        // test's variables.
        flow.scenario.onActivity {
            it.setContent {
                DocumentQualityCheckScreen(
                    side = DocumentCaptureSide.FRONT, capturedDocument = captured, country = Country.from("ESP"),
                    type = DocumentType.PASSPORT, uploadManager = DocumentUploadManager(), currentStep = 1, totalSteps = 1,
                    onRetry = {}, onUploadComplete = { completed = it }, onAdvanced = { advanced = it }, onNeedBack = {},
                )
            }
        }
        flow.waitFor { shown("Check your photo") }
        compose.onNodeWithText("Confirm").performClick()
        flow.waitFor { completed != null }
        // The session has one step and a passport has one side, so the upload finishes it.
        assertEquals(SessionCurrentStep.COMPLETED, completed!!.getNextStepEnum())
        val front = state(token).getAsJsonObject("document").getAsJsonObject("front")
        assertEquals("camera_scan", front.get("capture_method").asString)
        assertTrue(front.get("front_camera_image").asBoolean)
        assertEquals(2, front.get("video_segments").asInt)
        flow.waitFor { events(token).any { it.get("event").asString == "DOCUMENT_CAPTURED" } }

        // Confirmed again once the step is over: the server names where the session is.
        flow.waitFor { shown("Confirm") }
        compose.onNodeWithText("Confirm").performClick()
        flow.waitFor { advanced != null }
        // The second confirm reports through onAdvanced with the session's current step, not
        // through onUploadComplete.
        assertEquals(SessionCurrentStep.COMPLETED, advanced)
    }

    @Test
    fun withoutACountryThatHasAnEnabledDocumentTheStepShowsTheConfigurationError() {
        // Spain's only document is disabled, so no country has an enabled document.
        val token = session(""""documents_allowed": {"ESP": {"id_card": false}}""")
        val flow = FlowRunner(compose, token)
        flow.waitFor { shown("Configuration error") }
        assertTrue(shown("No countries are available for this verification. Please contact support."))
        // Neither the upload path nor the camera path is offered.
        assertFalse(shown("Continue") || shown("Take photo of front"))
    }

    /**
     * stepData is a fragment placed inside step_data. config defaults to an empty object.
     */
    private fun session(stepData: String, config: String = "{}") =
        StubBackend.createSession("""{"steps": ["id_verification"], "step_data": {$stepData}, "config": $config}""")

    private fun toUpload(token: String): FlowRunner {
        val flow = FlowRunner(compose, token)
        flow.waitFor { enabled("Continue") }
        compose.onNodeWithText("Continue").performClick()
        flow.waitFor { shown("Upload the front of your document") }
        return flow
    }

    private fun unlock(flow: FlowRunner, password: String) {
        compose.onNodeWithText("Password").performTextInput(password)
        compose.onNodeWithText("Unlock").performClick()
        // Waits for the dialog to close before the caller checks the outcome.
        flow.waitFor { !shown("Unlock") }
    }

    /**
     * False when the node is missing, disabled or matched more than once, since onNodeWithText
     * needs exactly one node.
     */
    private fun enabled(text: String) = runCatching { compose.onNodeWithText(text).assertIsEnabled() }.isSuccess

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun state(token: String): JsonObject = StubBackend.record(token).getAsJsonObject("state")

    private fun events(token: String) = StubBackend.record(token).getAsJsonArray("events").map { it.asJsonObject }
}
