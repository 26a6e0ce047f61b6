/*
 * Checks that fromRawValue matches status names regardless of case and sends any unrecognised text
 * to PENDING.
 */
package me.didit.sdk

import org.junit.Assert.assertEquals
import org.junit.Test

class VerificationStatusTest {
    @Test
    fun rawValueMatchesIgnoringCaseAndUnknownIsPending() {
        assertEquals(VerificationStatus.APPROVED, VerificationStatus.fromRawValue("approved"))
        assertEquals(VerificationStatus.DECLINED, VerificationStatus.fromRawValue("DECLINED"))
        // "In Review" matches no status name, so it falls through to PENDING, as empty input does.
        assertEquals(VerificationStatus.PENDING, VerificationStatus.fromRawValue("In Review"))
        assertEquals(VerificationStatus.PENDING, VerificationStatus.fromRawValue(""))
    }
}
