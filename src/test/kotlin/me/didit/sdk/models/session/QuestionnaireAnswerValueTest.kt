/*
 * Checks the maps that questionnaire answer values turn into when they are submitted.
 */
package me.didit.sdk.models.session

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class QuestionnaireAnswerValueTest {
    private val question = QuestionnaireQuestion(id = "q")

    @Test
    fun submissionValues() {
        val address = AddressData(street = "Gran Via 1", city = "Madrid", postalCode = "28013", country = "ES")
        // Fields left unset become empty strings, and the two-letter country is sent in
        // three-letter form: "ES" becomes "ESP".
        assertEquals(
            mapOf("value" to mapOf("street" to "Gran Via 1", "streetExtraInfo" to "", "city" to "Madrid", "state" to "", "postalCode" to "28013", "country" to "ESP")),
            QuestionnaireAnswerValue.Address(address).toSubmissionValue(question),
        )
        // A code without an alpha-3 form is sent as it is.
        assertEquals("XX", (QuestionnaireAnswerValue.Address(address.copy(country = "XX")).toSubmissionValue(question)!!["value"] as Map<*, *>)["country"])
        // A choice that carries free text sends it as "text" next to its value.
        assertEquals(mapOf("value" to "other", "text" to "mine"), QuestionnaireAnswerValue.SingleChoice("other", "mine").toSubmissionValue(question))
        assertEquals(mapOf("value" to listOf("a", "b")), QuestionnaireAnswerValue.MultipleChoice(listOf("a", "b")).toSubmissionValue(question))
        // An empty answer yields null, so nothing is submitted for it.
        assertNull(QuestionnaireAnswerValue.Empty.toSubmissionValue(question))
    }
}
