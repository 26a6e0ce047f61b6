/*
 * Tests the company details form of the KYB step: the pure validateCompanyData check and the
 * CompanyFormFields composable that shows its errors. validate passes a required-message builder
 * that adds " is required" to the field's label and a fixed email message, so expected strings can
 * be written out. The first test covers required fields, the region rule for the US, email format
 * and firstErrorField's choice among several errors. The second composes the form with its state
 * held in remember, revalidated on each composition, and checks that typing into a field updates
 * the state and clears that field's error once.
 */
package me.didit.sdk.features.kyb

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextInput
import me.didit.sdk.features.kyb.components.CompanyFormFields
import me.didit.sdk.features.kyb.components.CompanyFormState
import me.didit.sdk.features.kyb.components.firstErrorField
import me.didit.sdk.features.kyb.components.validateCompanyData
import me.didit.sdk.testing.AppliedWrites
import me.didit.sdk.testing.FlowRunner
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CompanyFormTest {
    /**
     * Order 0 makes AppliedWrites the outer rule, around the compose rule.
     */
    @get:Rule(order = 0)
    val writes = AppliedWrites()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    private fun validate(state: CompanyFormState) = validateCompanyData(state, { "$it is required" }, "Invalid email")

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * The email is only spaces and counts as absent, so the filled form has no errors at all.
     */
    private val filled = CompanyFormState(
        companyName = "Acme Iberia SL", registrationNumber = "B111", countryCode = "ES",
        incorporationDate = "2020-01-31", legalAddress = "Calle Mayor 1, Madrid", email = "  ",
    )

    @Test
    fun requiredFieldsTheUsRegionAndAMalformedEmail() {
        val empty = validate(CompanyFormState())
        // The empty form misses the five required fields; region is not required outside the US,
        // and a missing email is not an error.
        assertEquals(setOf("companyName", "registrationNumber", "countryCode", "incorporationDate", "legalAddress"), empty.keys)
        assertEquals("Legal company name is required", empty["companyName"])
        assertEquals("companyName", firstErrorField(empty))
        assertEquals(emptyMap<String, String>(), validate(filled))

        val noRegion = validate(filled.copy(countryCode = "US"))
        // With countryCode US, region becomes required and is the only error.
        assertEquals(mapOf("region" to "Region is required"), noRegion)
        assertEquals(emptyMap<String, String>(), validate(filled.copy(countryCode = "US", region = "DE")))

        val badEmail = validate(filled.copy(email = "ana@acme"))
        assertEquals(mapOf("email" to "Invalid email"), badEmail)
        // The map lists email before region, yet region is returned, so firstErrorField follows
        // its own field order and not the map's.
        assertEquals("region", firstErrorField(badEmail + noRegion))
    }

    @Test
    fun theFormShowsItsErrorsAndClearsOneWhenItsFieldChanges() {
        val cleared = mutableListOf<String>()
        var latest = filled
        // The clock does not advance on its own; FlowRunner.pump drives frames until its condition
        // holds.
        compose.mainClock.autoAdvance = false
        compose.setContent {
            // Starts with an empty company name so its required error shows at once.
            var state by remember { mutableStateOf(filled.copy(companyName = "")) }
            CompanyFormFields(
                state = state,
                onStateChange = { state = it; latest = it },
                errors = validate(state),
                onClearError = { cleared += it },
            )
        }
        FlowRunner.pump(compose) { shown("Legal company name is required") }
        // The first text field is the company name.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Acme")
        FlowRunner.pump(compose) { !shown("Legal company name is required") }
        assertEquals("Acme", latest.companyName)
        // Typing clears the name's error exactly once, with its field key.
        assertEquals(listOf("companyName"), cleared)
    }
}
