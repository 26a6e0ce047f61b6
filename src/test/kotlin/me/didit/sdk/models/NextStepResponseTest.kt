/*
 * Checks how NextStepResponse maps its step name onto SessionCurrentStep and merges its step data
 * into SessionStepData.
 */
package me.didit.sdk.models

import com.google.gson.JsonParser
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData
import org.junit.Assert.assertEquals
import org.junit.Test

class NextStepResponseTest {
    @Test
    fun nextStepIsReadIgnoringCaseAndAMissingOneIsTheEnd() {
        // Matching ignores case; a null name means COMPLETED, and an unrecognized one means
        // UNKNOWN.
        assertEquals(SessionCurrentStep.KYB_KEY_PEOPLE, NextStepResponse("KYB_Key_People").getNextStepEnum())
        assertEquals(SessionCurrentStep.COMPLETED, NextStepResponse(null).getNextStepEnum())
        assertEquals(SessionCurrentStep.UNKNOWN, NextStepResponse("selfie_video").getNextStepEnum())
    }

    @Test
    fun applyToReplacesOnlyTheFieldsTheReplyCarries() {
        val reply = NextStepResponse("nfc", JsonParser.parseString("""{"country": "PT"}""").asJsonObject)
        // Only country is in the reply, so countryExpected keeps its earlier value.
        val merged = reply.applyTo(SessionStepData(country = "ES", countryExpected = "ES"))
        assertEquals(SessionStepData(country = "PT", countryExpected = "ES"), merged)
        // A reply with no step data leaves the data unchanged.
        assertEquals(SessionStepData(country = "ES"), NextStepResponse("nfc").applyTo(SessionStepData(country = "ES")))
    }
}
