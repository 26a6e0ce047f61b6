/*
 * Runs the proof-of-address step end to end through FlowRunner, against StubBackend sessions whose
 * steps are proof_of_address and then a questionnaire with no questions. Reaching "A few
 * questions" therefore proves the upload step has finished. Each test builds a session with
 * session(), waits for the upload screen through toUpload, and feeds a file in with pickFile. It
 * then reads the server's recorded state to see what the upload carried. The @Before hook must run
 * first, because every picked URI points at the PickedFiles authority.
 */
package me.didit.sdk.features.poa

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.google.gson.JsonObject
import me.didit.sdk.VerificationResult
import me.didit.sdk.testing.FlowRunner
import me.didit.sdk.testing.PickedFiles
import me.didit.sdk.testing.StubBackend
import me.didit.sdk.testing.flowComposeRule
import me.didit.sdk.testing.jpeg
import me.didit.sdk.testing.pickFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The proof-of-address step through the flow: the upload screen against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class PoaStepTest {
    @get:Rule
    val compose = flowComposeRule()

    @Before
    fun files() {
        // Registers the content provider that pickFile's content URIs resolve through.
        PickedFiles.install()
    }

    @Test
    fun aPhotoIsSentWithTheSessionsDocumentTypeAndCountryAndTheFlowMovesOn() {
        // The step data fixes the document type and country, so the screen shows them as labels
        // and the upload must carry them unchanged.
        val token = session(""""poa_document_type": "utility_bill", "poa_country": "ESP"""")
        val flow = toUpload(token)
        assertTrue(shown("Spain") && shown("Utility bill"))

        // A black 900 x 1200 JPEG, chosen through the "Photo" option; nothing is sent until
        // Confirm is tapped.
        pickFile(compose, flow, "Photo", "bill.jpg", "image/jpeg", jpeg(900, 1200))
        flow.waitFor { shown("Confirm") }
        compose.onNodeWithText("Confirm").performClick()

        flow.waitFor { shown("A few questions") }
        // The stub records what the upload request carried under "poa" in the session's state.
        val poa = state(token).getAsJsonObject("poa")
        assertEquals("utility_bill", poa.get("document_type").asString)
        assertEquals("ESP", poa.get("country").asString)
        assertEquals("image/jpeg", poa.get("content_type").asString)
    }

    @Test
    fun pdfsAreSizeCheckedAndAnEncryptedOneIsSentAgainWithItsPassword() {
        // No step data of its own; the config's PDF password is the one that later succeeds where
        // "guess" fails.
        val token = session("", config = """{"poa": {"pdf_password": "secret"}}""")
        val flow = toUpload(token)

        // Over the 20 MB of a PDF: refused on the device, nothing is sent.
        pickFile(compose, flow, "Document", "big.pdf", "application/pdf", ByteArray(21 * 1024 * 1024))
        // 21 * 1024 * 1024 bytes is reported as "21.0 MB", so sizes are counted in 1024-based
        // megabytes with one decimal.
        flow.waitFor { shown("The file is too large (21.0 MB). Please choose a smaller file.") }
        compose.onNodeWithText("Ok").performClick()
        // No poa_requests counter means the refused file never reached the server.
        assertNull(state(token).get("poa_requests"))

        // A tiny PDF whose trailer names an /Encrypt dictionary; it is small enough to be sent,
        // and the server asks for its password.
        pickFile(compose, flow, "Document", "locked.pdf", "application/pdf", "%PDF-1.7\n<< /Encrypt 2 0 R >>\n%%EOF".toByteArray())
        flow.waitFor { shown("Confirm") }
        compose.onNodeWithText("Confirm").performClick()
        flow.waitFor { shown("This PDF is password protected. Enter the password to open it.") }
        unlock(flow, "guess")
        flow.waitFor { shown("Incorrect password. Please try again.") }
        unlock(flow, "secret")

        flow.waitFor { shown("A few questions") }
        val poa = state(token).getAsJsonObject("poa")
        assertTrue(poa.get("password_protected").asBoolean)
        // Three requests: the first without a password, then "guess", then the accepted one.
        assertEquals(3, state(token).get("poa_requests").asInt)
    }

    @Test
    fun aRefusedFileShowsTheServersReasonAndTryAgainStartsOver() {
        val token = session("")
        val flow = toUpload(token)

        // Bytes that are not a PDF pass the device checks because they are small and typed as PDF;
        // the server refuses them, and its reason is shown next to "Try again".
        pickFile(compose, flow, "Document", "scan.pdf", "application/pdf", "not a pdf".toByteArray())
        flow.waitFor { shown("Confirm") }
        compose.onNodeWithText("Confirm").performClick()
        flow.waitFor { shown("Try again") }
        assertTrue(shown("The document could not be read. Upload a PDF, JPEG, PNG or TIFF file."))

        // Try again goes back to an empty upload screen, not to the confirmation of the refused
        // file.
        compose.onNodeWithText("Try again").performClick()
        flow.waitFor { shown("Upload document") }
        pickFile(compose, flow, "Document", "bill.pdf", "application/pdf", "%PDF-1.7\n%%EOF".toByteArray())
        flow.waitFor { shown("Confirm") }
        compose.onNodeWithText("Confirm").performClick()
        flow.waitFor { shown("A few questions") }
        assertEquals("application/pdf", state(token).getAsJsonObject("poa").get("content_type").asString)
    }

    /**
     * stepData is a comma-free fragment spliced in before questionnaire_questions, so a comma
     * follows it only when it is non-empty; "" yields {"questionnaire_questions": []}.
     */
    private fun session(stepData: String, config: String = "{}") = StubBackend.createSession(
        """{"steps": ["proof_of_address", "questionnaire"], "config": $config,
            "step_data": {$stepData${if (stepData.isEmpty()) "" else ","} "questionnaire_questions": []}}"""
    )

    private fun toUpload(token: String): FlowRunner {
        val flow = FlowRunner(compose, token)
        flow.waitFor { shown("Upload document") }
        return flow
    }

    private fun unlock(flow: FlowRunner, password: String) {
        compose.onNodeWithText("Enter password").performTextInput(password)
        compose.onNodeWithText("Continue").performClick()
        // Waits for the dialog to close, so the next wait sees the server's answer and not the
        // dialog that was just submitted.
        flow.waitFor { !shown("Continue") }
    }

    /**
     * True when any node in the semantics tree has exactly this text, whether or not it is on
     * screen.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * The server's stored session state, where the upload fields and the request counter are kept.
     */
    private fun state(token: String): JsonObject = StubBackend.record(token).getAsJsonObject("state")
}
