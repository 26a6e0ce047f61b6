/*
 * Tests two pure pieces of the ID lookup feature: the checks a lookup form field's value must
 * pass, and how a raw lookup reply from the server becomes an IdLookupResponse. check wraps one
 * value in a LookupRequestField and runs IdLookupValidators.validate on it, and error builds the
 * FieldValidationError a failing check should equal. The first test walks each error key with the
 * length counts its message needs, plus the blank-key and duplicate filtering of formFields. The
 * second shows which fields of IdLookupResponseRaw make toResponse pick Attempt, StepAdvanced or
 * Pending, and that a reply carrying none of them throws.
 */
package me.didit.sdk.features.idmethods

import me.didit.sdk.core.network.ApiException
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.LookupFieldFormat
import me.didit.sdk.models.session.LookupRequestField
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The lookup form's checks and the classification of the server's lookup replies. */
class IdLookupRulesTest {

    /**
     * The key defaults to national_id; a null format still gets the checks tied to the key itself,
     * as the date_of_birth cases below show.
     */
    private fun check(format: LookupFieldFormat?, value: String, key: String = "national_id") =
        IdLookupValidators.validate(LookupRequestField(key = key, format = format), value)

    /**
     * Only the length errors fill count (the limit) and actual (the trimmed length); every other
     * key leaves both null.
     */
    private fun error(key: FieldValidationErrorKey, count: Int? = null, actual: Int? = null) = FieldValidationError(key, count, actual)

    @Test
    fun eachCheckNamesItsErrorWithTheCountsItsMessageShows() {
        val exactDigits = LookupFieldFormat(minLen = 8, maxLen = 8, digitsOnly = true)
        // A value of only spaces is REQUIRED, not a digits or length error, so blankness is
        // checked first.
        assertEquals(error(FieldValidationErrorKey.REQUIRED), check(exactDigits, "  "))
        assertEquals(error(FieldValidationErrorKey.DIGITS_ONLY), check(exactDigits, "1234567A"))
        // The value is trimmed before counting: " 1234 " has 4 characters left against min and max
        // 8, so the error carries 8 and 4; since minLen equals maxLen and digitsOnly is set, the
        // exact-digits key is chosen.
        assertEquals(error(FieldValidationErrorKey.EXACT_LENGTH_DIGITS, 8, 4), check(exactDigits, " 1234 "))
        assertNull(check(exactDigits, " 12345678 "))
        // With equal bounds but no digitsOnly the plain EXACT_LENGTH key is used: limit 2, "abc"
        // gives 3.
        assertEquals(error(FieldValidationErrorKey.EXACT_LENGTH, 2, 3), check(LookupFieldFormat(minLen = 2, maxLen = 2), "abc"))

        val range = LookupFieldFormat(minLen = 3, maxLen = 5)
        assertEquals(error(FieldValidationErrorKey.MIN_LENGTH, 3, 2), check(range, "ab"))
        assertEquals(error(FieldValidationErrorKey.MAX_LENGTH, 5, 6), check(range, "abcdef"))
        assertNull(check(range, "abcde"))

        assertEquals(error(FieldValidationErrorKey.INVALID_FORMAT), check(LookupFieldFormat(regex = "[A-Z]\\d+"), "a12"))
        assertNull(check(LookupFieldFormat(regex = "[A-Z]\\d+"), "A12"))
        // Luhn check: 79927398713 is the usual valid example, and changing its last digit to 0
        // fails the sum.
        assertEquals(error(FieldValidationErrorKey.CHECKSUM), check(LookupFieldFormat(checksum = "luhn"), "79927398710"))
        assertNull(check(LookupFieldFormat(checksum = "luhn"), "79927398713"))
        assertEquals(error(FieldValidationErrorKey.INVALID_OPTION), check(LookupFieldFormat(options = listOf("dni", "nie")), "passport"))
        // Options are matched ignoring case, since "NIE" passes against "nie".
        assertNull(check(LookupFieldFormat(options = listOf("dni", "nie")), "NIE"))

        // A date_of_birth field with no format is still checked as a date: February 30 does not
        // exist and a year of 2999 lies in the future, so both are INVALID_FORMAT.
        assertEquals(error(FieldValidationErrorKey.INVALID_FORMAT), check(null, "1990-02-30", "date_of_birth"))
        assertEquals(error(FieldValidationErrorKey.INVALID_FORMAT), check(null, "2999-01-01", "date_of_birth"))
        assertNull(check(null, "1990-02-28", "date_of_birth"))

        // formFields drops the field with a blank key and the second national_id, keeping the
        // first one seen and the input order.
        val fields = IdLookupValidators.formFields(
            listOf(LookupRequestField("national_id"), LookupRequestField(""), LookupRequestField("national_id", label = "again"), LookupRequestField("first_name"))
        )
        assertEquals(listOf("national_id", "first_name"), fields.map { it.label.ifEmpty { it.key } })
    }

    @Test
    fun lookupRepliesAreClassifiedByWhatTheyCarry() {
        // Outcome and action are parsed ignoring case, since "NO_MATCH" and "retry" both map; an
        // outcome makes the reply an Attempt.
        val attempt = IdLookupResponseRaw("v1", "NO_MATCH", "retry", 1, 3, null).toResponse()
        assertEquals(IdLookupResponse.Attempt(IdLookupResult("v1", LookupOutcome.NO_MATCH, LookupNextAction.RETRY, 1, 3, null)), attempt)
        // Outcomes and actions this SDK does not know: no match, retry.
        val unknown = (IdLookupResponseRaw(outcome = "blurry", nextAction = "later").toResponse() as IdLookupResponse.Attempt).result
        assertEquals(LookupOutcome.NO_MATCH to LookupNextAction.RETRY, unknown.outcome to unknown.nextAction)
        // A match still carries the next step inside its Attempt result instead of becoming
        // StepAdvanced.
        val match = (IdLookupResponseRaw(outcome = "match", nextAction = "complete", nextStep = "face").toResponse() as IdLookupResponse.Attempt).result
        assertEquals("face", match.nextStep)

        // With no outcome, a next step alone makes the reply StepAdvanced.
        assertEquals(IdLookupResponse.StepAdvanced(NextStepResponse("face")), IdLookupResponseRaw(nextStep = "face").toResponse())
        // With neither outcome nor next step, a verification id alone means the lookup is still
        // Pending.
        assertEquals(IdLookupResponse.Pending("v2"), IdLookupResponseRaw(verificationId = "v2").toResponse())
        // A reply with no fields at all is not a valid reply and surfaces as ApiException.Network.
        val empty = runCatching { IdLookupResponseRaw().toResponse() }.exceptionOrNull()
        assertEquals(ApiException.Network::class.java, empty?.javaClass)
    }
}
