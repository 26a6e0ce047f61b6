/*
 * Tests the NFC step of a flow against StubBackend: reading the chip, cancelling, a read error and
 * skipping on a device without NFC. session() builds a session with the given steps, an Approved
 * final status and an nfc config that tells the stub which data groups the chip holds, where a
 * read fails and how many skip requests fail. Tests that read a chip first call withNfc, because
 * Robolectric's device has no NFC otherwise. Outcomes are checked through the visible sheet, the
 * flow's result and the counters in the stub's state.
 */
package me.didit.sdk.features.nfc

import android.app.Application
import android.content.pm.PackageManager
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import me.didit.sdk.VerificationResult
import me.didit.sdk.VerificationStatus
import me.didit.sdk.testing.FlowRunner
import me.didit.sdk.testing.StubBackend
import me.didit.sdk.testing.flowComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NfcStepTest {
    @get:Rule
    val compose = flowComposeRule()

    /** Robolectric's device has no NFC unless its package manager declares the feature. */
    private fun withNfc() = shadowOf(ApplicationProvider.getApplicationContext<Application>().packageManager)
        .setSystemFeature(PackageManager.FEATURE_NFC, true)

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Counts nodes with the content description, which tells the sheet's phases apart by their
     * icons.
     */
    private fun icons(description: String) = compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().size

    private fun state(token: String) = StubBackend.record(token).getAsJsonObject("state")

    /**
     * final_status Approved is the status the completed results below carry.
     */
    private fun session(steps: String, stepData: String = "{}", nfc: String = "{}") = StubBackend.createSession(
        """{"steps": $steps, "step_data": $stepData, "final_status": "Approved", "config": {"nfc": $nfc}}"""
    )

    private val chip = """"data_groups": {"DG1": "P<UTOERIKSSON<<ANNA<MARIA", "DG2": "face", "SOD": "signature"}"""

    @Test
    fun eachReadChipIsUploadedAndMovesTheFlowToTheNextStep() {
        withNfc()
        // Two NFC steps read the same chip data in turn.
        val token = session("""["nfc", "nfc"]""", nfc = "{$chip}")
        val flow = FlowRunner(compose, token)
        // The session's first step is shown: the scanning sheet.
        flow.waitFor { shown("Cancel") }

        val result = flow.awaitResult() as VerificationResult.Completed
        assertEquals(StubBackend.record(token).getAsJsonObject("session").get("session_id").asString, result.session.sessionId)
        assertEquals(VerificationStatus.APPROVED, result.session.status)
        // Both NFC steps read the whole chip and sent it.
        assertEquals(2, state(token).get("nfc_uploads").asInt)
        assertEquals("""["DG1","DG2","SOD"]""", state(token).get("nfc_data_groups").toString())
    }

    @Test
    fun cancelWhileWaitingForTheChipLeavesTheFlow() {
        withNfc()
        // A session without chip data: no document is ever held to the phone.
        val token = session("""["nfc"]""")
        val flow = FlowRunner(compose, token)
        // Without chip data the sheet waits in its ready phase with one NFC icon.
        flow.waitFor { shown("Ready to scan") }
        assertEquals(1, icons("NFC"))

        compose.onNodeWithText("Cancel").performClick()
        assertTrue(flow.awaitResult() is VerificationResult.Cancelled)
        // Cancelling before a read sends no upload.
        assertFalse(state(token).has("nfc_uploads"))
    }

    @Test
    fun aReadErrorShowsTheErrorPhaseAndSendsNothing() {
        withNfc()
        // fail_at DG2 makes the read fail at the second data group.
        val token = session("""["nfc"]""", nfc = """{$chip, "fail_at": "DG2"}""")
        val flow = FlowRunner(compose, token)
        // The error phase shows once the NFC icon is gone while the sheet, with its Cancel button,
        // is still up.
        flow.waitFor { shown("Cancel") && icons("NFC") == 0 }

        // The error phase: no title, no animation, no checkmark; the sheet stays until cancelled.
        assertFalse(shown("Hold still") || shown("Ready to scan") || shown("Scan complete"))
        assertEquals(0, icons("Success"))
        // Waits 500 ms on a condition that never holds and ignores the timeout, to show that the
        // sheet stays without a result.
        runCatching { flow.waitFor(timeoutMs = 500) { false } }
        assertNull(flow.result)
        assertFalse(state(token).has("nfc_uploads"))
    }

    @Test
    fun withoutNfcASkippableStepIsSkipped() {
        // withNfc is not called, so the device lacks NFC and a skippable step sends one skip
        // request by itself.
        val token = session("""["nfc"]""", stepData = """{"nfc_allow_skip": true}""")

        val result = FlowRunner(compose, token).awaitResult() as VerificationResult.Completed
        assertEquals(VerificationStatus.APPROVED, result.session.status)
        assertEquals(1, state(token).get("nfc_skip_requests").asInt)
    }

    @Test
    fun afterAFailedSkipTheSkipButtonSendsTheRequestAgain() {
        // skip_failures of 1 makes the first skip request fail, which shows the error and the skip
        // button.
        val token = session("""["nfc"]""", stepData = """{"nfc_allow_skip": true}""", nfc = """{"skip_failures": 1}""")
        val flow = FlowRunner(compose, token)
        flow.waitFor { shown("NFC skip is unavailable, try again.") && shown("Skip this step") }
        assertEquals(1, state(token).get("nfc_skip_requests").asInt)

        compose.onNodeWithText("Skip this step").performClick()
        assertTrue(flow.awaitResult() is VerificationResult.Completed)
        // Pressing skip sends a second request, which succeeds and completes the flow.
        assertEquals(2, state(token).get("nfc_skip_requests").asInt)
    }
}
