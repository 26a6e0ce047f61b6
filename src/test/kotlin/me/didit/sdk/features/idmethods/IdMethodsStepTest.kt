/*
 * Drives the document-selection step through the Compose UI against StubBackend, where Spain
 * offers either an ID lookup or a wallet sign-in. Each test creates a session with session(),
 * whose step_data comes from lookup() or WALLET, starts a FlowRunner, then clicks by visible text
 * and reads the server's record for what was stored. The lookup tests first call selection() to
 * get a coordinator of their own, go through the form to the selfie screen, and submit a generated
 * JPEG through that coordinator's idMethods. The wallet tests catch the VIEW intent the app starts
 * and answer its authorize page over HTTP, posting the page's own form.
 */
package me.didit.sdk.features.idmethods

import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.google.gson.JsonObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO
import me.didit.sdk.VerificationResult
import me.didit.sdk.features.document.DocumentCoordinator
import me.didit.sdk.features.document.DocumentScreen
import me.didit.sdk.features.document.ui.DocumentSelectionScreen
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.testing.FlowRunner
import me.didit.sdk.testing.StubBackend
import me.didit.sdk.testing.flowComposeRule
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * ID lookup and wallet sign-in, reached from the document selection of a country that offers
 * them, against the stand-in server. Robolectric has no camera device: the lookup tests compose
 * the selection with their own [DocumentCoordinator] and hand its ID methods the selfie the front
 * camera would give. The screen is a phone's, so that every method tile is in view.
 */
@RunWith(RobolectricTestRunner::class)
class IdMethodsStepTest {
    @get:Rule
    val compose = flowComposeRule()

    /**
     * One client shared by answer(), which plays the browser on the wallet's authorize page.
     */
    private val http = OkHttpClient()

    @Test
    fun theLookupFormRejectsAnInvalidValueThenAMatchingSelfieEndsTheStep() {
        // REGISTRY holds 12345678, so the value entered below matches and the lookup succeeds.
        val token = session(lookup(fallback = true), REGISTRY)
        val flow = FlowRunner(compose, token)
        // The flow's own selection shows Spain's methods instead of its documents.
        flow.waitFor { shown("Enter your ID number") && shown("ID card") }
        // Records each step the test's coordinator reports; a single COMPLETED entry shows the
        // step ended once.
        val steps = mutableListOf<SessionCurrentStep>()
        val document = selection(flow) { steps += it }
        click("Enter your ID number")
        flow.waitFor { shown("Enter your details") }
        // The hint comes from the field format in lookup(): min and max length 8 with digits only.
        assertTrue(shown("8 digits"))
        compose.onNodeWithText("National ID number").performTextInput("1234")
        click("Continue")
        // Four digits against an exact length of 8 gives the exact-digits error with 8 and 4 in
        // its text, and the form stays open.
        flow.waitFor { shown("Must be exactly 8 digits (you entered 4).") }
        assertTrue(shown("Enter your details"))
        // The leading space is trimmed, so the server later stores exactly "12345678".
        compose.onNodeWithText("National ID number").performTextReplacement(" 12345678")
        toSelfie(flow)
        assertTrue(shown("Allow camera access"))

        // The selfie screen stops at the camera permission, so the test submits the image straight
        // through the coordinator.
        document.idMethods.submitLookup(selfie())
        flow.waitFor { steps.isNotEmpty() }
        assertEquals(listOf(SessionCurrentStep.COMPLETED), steps)
        // The server's record shows one matching attempt with the trimmed value.
        val lookup = state(token).getAsJsonObject("id_lookup")
        assertEquals("match", lookup.get("outcome").asString)
        assertEquals(1, lookup.get("attempts").asInt)
        assertEquals("12345678", lookup.getAsJsonObject("fields").get("national_id").asString)
    }

    @Test
    fun noMatchIsRetriedUntilTheAttemptsRunOutThenADocumentIsTheWayOn() {
        // REGISTRY does not hold 87654321, so each attempt comes back as no match.
        val token = session(lookup(fallback = true), REGISTRY)
        val flow = FlowRunner(compose, token)
        flow.waitFor { shown("Enter your ID number") }
        val document = selection(flow) {}
        click("Enter your ID number")
        flow.waitFor { shown("Enter your details") }
        compose.onNodeWithText("National ID number").performTextInput("87654321")
        toSelfie(flow)
        document.idMethods.submitLookup(selfie())
        flow.waitFor { shown("No match found") }
        // The limit of 2 comes from max_attempts in lookup(); fallback_to_document is true, so the
        // document option is offered.
        assertTrue(shown("Attempt 1 of 2") && shown("Use an ID document instead"))

        // The value entered is kept for the retry.
        click("Try again")
        flow.waitFor { shown("87654321") }
        toSelfie(flow)
        document.idMethods.submitLookup(selfie())
        flow.waitFor { shown("Attempt 2 of 2") }
        // After the second of two attempts no retry is offered.
        assertFalse(shown("Try again"))

        click("Use an ID document instead")
        // Once attempts run out the lookup tile is no longer shown, and only the documents remain.
        flow.waitFor { shown("ID card") && !shown("Enter your ID number") }
        click("ID card")
        flow.waitFor { document.screen is DocumentScreen.Upload }
        assertEquals(DocumentType.ID_CARD, document.documentType)
        // Leaving for a document adds no attempt on the server.
        assertEquals(2, state(token).getAsJsonObject("id_lookup").get("attempts").asInt)
    }

    @Test
    fun aProviderErrorCanBeRetriedAndTheLastFailedAttemptWithoutFallbackDeclines() {
        // provider_errors of 1 makes the first lookup fail with a provider error although the
        // value is in the registry; fallback is false, so no document option appears.
        val token = session(lookup(fallback = false), """{"id_lookup": {"registry": [{"national_id": "12345678"}], "provider_errors": 1}}""")
        val flow = FlowRunner(compose, token)
        flow.waitFor { shown("Enter your ID number") }
        val steps = mutableListOf<SessionCurrentStep>()
        val document = selection(flow) { steps += it }
        click("Enter your ID number")
        flow.waitFor { shown("Enter your details") }
        compose.onNodeWithText("National ID number").performTextInput("12345678")
        toSelfie(flow)
        document.idMethods.submitLookup(selfie())
        flow.waitFor { shown("Service unavailable") }
        assertTrue(shown("Attempt 1 of 2"))
        assertFalse(shown("Use an ID document instead"))

        click("Try again")
        flow.waitFor { shown("Enter your details") }
        // A value not in the registry makes the second and last attempt fail.
        compose.onNodeWithText("National ID number").performTextReplacement("11111111")
        toSelfie(flow)
        document.idMethods.submitLookup(selfie())
        // The step still reports COMPLETED, while the session itself ends up Declined.
        flow.waitFor { steps.isNotEmpty() }
        assertEquals(listOf(SessionCurrentStep.COMPLETED), steps)
        assertEquals("Declined", StubBackend.record(token).getAsJsonObject("session").get("status").asString)
    }

    @Test
    fun theWalletOpensItsAuthorizePageAndItsApprovalMovesTheFlowOn() {
        val token = session(WALLET)
        val flow = FlowRunner(compose, token)
        val url = openWallet(flow)
        // The browser is sent to the stub's authorize page for this session's token.
        assertTrue(url, url.startsWith(StubBackend.url + "/stub/wallet/$token/authorize"))
        flow.waitFor { shown("Waiting for EU Wallet") }
        assertTrue(shown("Open EU Wallet again"))

        // The approval is posted outside the app; the flow still ends with a Completed result.
        answer(url, "approve")
        assertTrue(flow.awaitResult() is VerificationResult.Completed)
        assertEquals("approve", state(token).getAsJsonObject("wallet").get("decision").asString)
    }

    @Test
    fun aDeclinedWalletSignInLeadsToAnotherMethod() {
        val token = session(WALLET)
        val flow = FlowRunner(compose, token)
        val url = openWallet(flow)
        flow.waitFor { shown("Waiting for EU Wallet") }

        answer(url, "decline")
        flow.waitFor { shown("Verification declined") }
        // A declined wallet returns to the method list instead of ending the flow, so the result
        // stays null.
        click("Use another method")
        flow.waitFor { shown("ID card") }
        click("ID card")
        flow.waitFor { shown("Upload the front of your document") }
        assertNull(flow.result)
    }

    /**
     * stepData is placed inside the step_data braces, so callers pass bare members such as those
     * lookup() and WALLET build.
     */
    private fun session(stepData: String, config: String = "{}") =
        StubBackend.createSession("""{"steps": ["id_verification"], "step_data": {$stepData}, "config": $config}""")

    /**
     * The raw string opens with an extra quote, so the text starts with the "documents_allowed"
     * key and fits in the braces of session().
     */
    private fun lookup(fallback: Boolean) =
        """"documents_allowed": {"ESP": {"id_card": true}}, "image_capture_methods_allowed": ["upload"],
           "id_verification_methods": {"ESP": {"id_lookup": {"enabled": true, "max_attempts": 2, "fallback_to_document": $fallback,
             "request_fields": [{"key": "national_id", "label": "DNI", "format": {"min_len": 8, "max_len": 8, "digits_only": true}}]}}}"""

    /** The selection again, composed with a coordinator the test holds; it reports where the step ended. */
    private fun selection(flow: FlowRunner, onStep: (SessionCurrentStep) -> Unit): DocumentCoordinator {
        // Both a direct step and an advance are reported through onStep, the advance after mapping
        // its next-step response to the enum.
        val document = DocumentCoordinator(totalFeatures = 1, currentFeatureIndex = 0, onAdvance = { onStep(it.getNextStepEnum()) }, onStep = onStep)
        // The activity's content is replaced with a selection composed around the test's
        // coordinator.
        flow.scenario.onActivity { it.setContent { DocumentSelectionScreen(coordinator = document, totalFeatures = 1, currentFeatureIndex = 0, onExit = {}) } }
        // Waits until that coordinator has loaded Spain's configuration and its lookup tile shows,
        // so later clicks reach the new content.
        flow.waitFor {
            document.idMethods.configuration.value.countryCode == "ESP" && shown("Enter your ID number")
        }
        return document
    }

    /** From the filled form to the selfie screen, which asks for the camera. */
    private fun toSelfie(flow: FlowRunner) {
        click("Continue")
        flow.waitFor { shown("Take a selfie") }
        click("Take selfie")
        flow.waitFor { shown("Center your face") }
    }

    /** Picks the wallet on the methods list and continues to it: the URL the browser was asked to open. */
    private fun openWallet(flow: FlowRunner): String {
        flow.waitFor { shown("EU Wallet") && shown("ID card") }
        click("EU Wallet")
        flow.waitFor { enabled("Continue to EU Wallet") }
        click("Continue to EU Wallet")
        var opened: Intent? = null
        // nextStartedActivity is read on the activity's thread and taken once, so it is polled
        // until the wallet launch appears.
        flow.waitFor {
            flow.scenario.onActivity { opened = shadowOf(it).nextStartedActivity }
            opened != null
        }
        assertEquals(Intent.ACTION_VIEW, opened!!.action)
        return opened!!.dataString!!
    }

    /** Answers the authorize page as its user would: the form it serves, posted with [decision]. */
    private fun answer(url: String, decision: String) {
        val page = http.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() }
        // The form action is a path, so it is joined to StubBackend.url when posting.
        val action = Regex("""<form method="post" action="([^"]+)"""").find(page)!!.groupValues[1]
        // The hidden request value is sent back with the decision.
        val request = Regex("""name="request" value="([^"]+)"""").find(page)!!.groupValues[1]
        val form = FormBody.Builder().add("request", request).add("decision", decision).build()
        http.newCall(Request.Builder().url(StubBackend.url + action).post(form).build()).execute().use { assertTrue(it.isSuccessful) }
    }

    /**
     * A 480 by 640 all-black RGB frame, written as JPEG and Base64 encoded, which is the string
     * form submitLookup takes.
     */
    private fun selfie(): String = Base64.getEncoder().encodeToString(
        ByteArrayOutputStream().also { ImageIO.write(BufferedImage(480, 640, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
    )

    private fun click(text: String) {
        compose.onNodeWithText(text).performClick()
    }

    /**
     * Returns false instead of throwing when the node is missing or disabled, so it can be polled
     * in waitFor.
     */
    private fun enabled(text: String) = runCatching { compose.onNodeWithText(text).assertIsEnabled() }.isSuccess

    /**
     * Counts every matching node, so text shown more than once does not fail the way a single-node
     * lookup would.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun state(token: String): JsonObject = StubBackend.record(token).getAsJsonObject("state")

    private companion object {
        // The registry holds one national ID, 12345678; values not listed come back as no match.
        const val REGISTRY = """{"id_lookup": {"registry": [{"national_id": "12345678"}]}}"""
        // One wallet provider named EU Wallet, with no fallback to a document.
        const val WALLET = """"documents_allowed": {"ESP": {"id_card": true}}, "image_capture_methods_allowed": ["upload"],
           "id_verification_methods": {"ESP": {"wallet": {"enabled": true, "fallback_to_document": false,
             "providers": [{"id": "eudi", "name": "EU Wallet"}]}}}"""
    }
}
