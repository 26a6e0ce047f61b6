/*
 * Runs the KYB steps end to end through the Compose UI against StubBackend: company search, key
 * people and company documents. Each test creates a session with only the steps it needs, and
 * registry supplies the companies and people the stub looks up. Tests drive the UI by visible text
 * or string resources, wait with FlowRunner, and then read the stub's record to check what was
 * sent and stored. uploadPhoto answers the photo picker through Robolectric's shadows with a JPEG
 * served from a content URI.
 */
package me.didit.sdk.features.kyb

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import me.didit.sdk.R
import me.didit.sdk.VerificationResult
import me.didit.sdk.testing.FlowRunner
import me.didit.sdk.testing.StubBackend
import me.didit.sdk.testing.flowComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A 411 by 1600 dp screen: tall enough that the long lists in these steps fit in view.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class KybFlowTest {
    @get:Rule
    val compose = flowComposeRule()

    /**
     * Used to read the SDK's string resources, so texts follow the resources and not copies of
     * them.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    // Two companies in Spain and one named alike in another country.
    private val registry = """"kyb_registry": [
        {"country_code": "ES", "name": "Acme Iberia SL", "registration_number": "B111",
         "officers": [{"name": "Ana Ruiz", "role": "director", "nationality": "ES"},
                      {"name": "Old Director", "role": "director", "is_active": false}],
         "beneficial_owners": [{"name": "Luis Gomez", "roles": ["ubo"], "effective_ownership_percent": 0.6}]},
        {"country_code": "ES", "name": "Beta Holdings SA", "registration_number": "B222"},
        {"country_code": "GB", "name": "Acme Ltd", "registration_number": "0001"}]"""

    /**
     * onNodeWithText fails on zero matches and on more than one, so this is true only when exactly
     * one node shows the text.
     */
    private fun shown(text: String) = runCatching { compose.onNodeWithText(text).assertExists() }.isSuccess

    @Test
    fun aNameSearchInACountryWithTwoCompaniesReachesKeyPeopleWithTheMatch() {
        val token = StubBackend.createSession(
            """{"steps": ["kyb_company_search", "kyb_key_people"], "step_data": {"country_expected": "ES"},
                "config": {$registry}}"""
        )
        val flow = FlowRunner(compose, token)
        flow.waitFor { shown("Spain") }
        val name = compose.onAllNodes(hasSetTextAction())[0]

        name.performTextInput("Zeta")
        compose.onNodeWithText("Search").performClick()
        // "Zeta" matches no company in Spain, so the no-results text shows.
        flow.waitFor { shown(app.getString(R.string.kyb_search_no_results)) }

        // Lower-case "acme" matches only Acme Iberia SL: Acme Ltd is in GB, so the search ignores
        // case and is limited to the expected country, and its single match leads on to key
        // people.
        name.performTextReplacement("acme")
        compose.onNodeWithText("Search").performClick()
        flow.waitFor { shown("Ana Ruiz") && shown("Luis Gomez") }
        // The officer with is_active false is left out of the list.
        assertFalse(shown("Old Director"))

        val record = StubBackend.record(token)
        // The chosen company is written into the session's step_data, and the search state keeps
        // the country searched.
        val company = record.getAsJsonObject("session").getAsJsonObject("step_data").getAsJsonObject("kyb_company")
        assertEquals("Acme Iberia SL", company.get("name").asString)
        assertEquals("ES", record.getAsJsonObject("state").getAsJsonObject("kyb_search").get("country_code").asString)
    }

    @Test
    fun keyPeopleFromTheRegistryCheckAreEditedAndSubmitted() {
        // The company points at registry entry B111, and the shareholder role is turned off, so
        // its section is hidden.
        val token = StubBackend.createSession(
            """{"steps": ["kyb_key_people"],
                "step_data": {"kyb_company": {"country_code": "ES", "registration_number": "B111"},
                              "kyb_role_settings": [{"role": "shareholder", "enabled": false}]},
                "config": {$registry}}"""
        )
        val flow = FlowRunner(compose, token)
        flow.waitFor { shown("Ana Ruiz") && shown("Luis Gomez") }
        assertFalse(shown(app.getString(R.string.kyb_key_people_shareholders_title)))

        compose.onNodeWithText("+ " + app.getString(R.string.kyb_key_people_add_ubo)).performClick()
        val save = app.getString(R.string.kyb_editor_submit_person)
        flow.waitFor { shown(save) }
        // The first text field of the editor is the person's name.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Maria Lopez")
        compose.onNodeWithText(save).performClick()
        flow.waitFor { !shown(save) && shown("Maria Lopez") }

        compose.onNodeWithContentDescription("Remove Luis Gomez").performClick()
        compose.onNodeWithContentDescription("Remove Ana Ruiz").performClick()
        flow.waitFor { !shown("Ana Ruiz") && !shown("Luis Gomez") }
        // No representative left.
        compose.onNodeWithText("Continue").assertIsNotEnabled()

        // The chip adds Maria Lopez as the representative, which enables Continue again.
        compose.onNodeWithText("+ Maria Lopez").performClick()
        flow.waitFor { runCatching { compose.onNodeWithText("Continue").assertIsEnabled() }.isSuccess }
        compose.onNodeWithText("Continue").performClick()
        assertTrue(flow.awaitResult() is VerificationResult.Completed)

        // The one person is sent twice, first as UBO and then as director, both with US
        // nationality.
        val people = StubBackend.record(token).getAsJsonObject("state").getAsJsonArray("kyb_key_people").map { it.asJsonObject }
        assertEquals(listOf("ubo", "director"), people.map { it.get("role").asString })
        assertTrue(people.all { it.get("full_name").asString == "Maria Lopez" && it.get("nationality").asString == "US" })
        // Local ids kept by the editor are not sent in either spelling.
        assertFalse(people.any { it.has("localId") || it.has("local_id") })
    }

    @Test
    fun documentGroupsUnlockInTurnAndTheLastUploadEndsTheStep() {
        // Two document groups, one subtype for the certificate and two for proof of address, which
        // the counter shows as 1 / 2 and 2 / 2.
        val token = StubBackend.createSession(
            """{"steps": ["kyb_documents"], "step_data": {"kyb_document_subtype_config": {
                "certificate_of_incorporation": ["certificate_of_incorporation"],
                "proof_of_address": ["utility_bill", "bank_statement"]}}}"""
        )
        val flow = FlowRunner(compose, token)
        flow.waitFor { shown("1 / 2") && shown("Upload your certificate of incorporation") }

        uploadPhoto(flow)
        flow.waitFor { shown("2 / 2") && shown("Upload your proof of address") }
        // After the first upload only the certificate group is approved on the server.
        val approved = StubBackend.record(token).getAsJsonObject("state").getAsJsonObject("kyb_documents")
        assertEquals(1, approved.get("certificate_of_incorporation").asInt)
        assertFalse(approved.has("proof_of_address"))

        uploadPhoto(flow)
        // The upload for the last group completes the step and the flow.
        assertTrue(flow.awaitResult() is VerificationResult.Completed)
        assertEquals(1, StubBackend.record(token).getAsJsonObject("state").getAsJsonObject("kyb_documents").get("proof_of_address").asInt)
    }

    /** Picks a JPEG through the photo picker and confirms it. */
    private fun uploadPhoto(flow: FlowRunner) {
        compose.onNodeWithText(app.getString(R.string.kyb_documents_upload_button)).performClick()
        flow.waitFor { shown(app.getString(R.string.kyb_documents_picker_photo)) }
        compose.onNodeWithText(app.getString(R.string.kyb_documents_picker_photo)).performClick()
        // A 40 by 30 black JPEG is enough for the picker result.
        val jpeg = ByteArrayOutputStream().also {
            ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", it)
        }.toByteArray()
        var answered = false
        // Polls until the picker has been launched; the launch is taken once, so the answer is
        // given in the same pass.
        flow.waitFor {
            flow.scenario.onActivity { activity ->
                val picker = shadowOf(activity).nextStartedActivityForResult ?: return@onActivity
                // A new URI for each call, so the second upload does not reuse the first one's
                // URI.
                val uri = Uri.parse("content://kyb.test/${System.nanoTime()}.jpg")
                // The supplier opens a fresh stream over the same bytes each time the URI is read.
                shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { jpeg.inputStream() }
                shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
                // Set inside onActivity because return@onActivity only leaves that lambda, not the
                // polling condition.
                answered = true
            }
            answered
        }
        val confirm = app.getString(R.string.kyb_documents_confirm)
        flow.waitFor { shown(confirm) }
        compose.onNodeWithText(confirm).performClick()
    }
}
