/*
 * Checks that ApplicationHelper's codes equal the MD5 hex of their inputs joined in order, with
 * the expected digest computed independently through MessageDigest.
 */
package com.welrenex.molpayxdk.googlepay.Helper

import java.math.BigInteger
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Test

class ApplicationHelperTest {
    /**
     * %032x zero-pads to 32 hex digits, so a digest whose leading bytes are zero still prints at
     * full length.
     */
    private fun md5Hex(s: String) =
        String.format("%032x", BigInteger(1, MessageDigest.getInstance("MD5").digest(s.toByteArray())))

    @Test
    fun vCodeHashesTheJoinedFieldsWithOrWithoutTheTransactionDetail() {
        val helper = ApplicationHelper.getInstance()
        // The boolean decides whether the fifth field joins the hashed text: true appends D5,
        // false stops after T4.
        assertEquals(md5Hex("M1O2K3T4D5"), helper.GetVCode("M1", "O2", "K3", "T4", "D5", true))
        assertEquals(md5Hex("M1O2K3T4"), helper.GetVCode("M1", "O2", "K3", "T4", "D5", false))
        // A known vector keeps the hex lower-case and zero-padded.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", helper.GetVCode("a", "b", "c", "", "", false))
    }

    @Test
    fun sKeyHashesTransactionVCodeAmountAndOrder() {
        assertEquals(md5Hex("tx1vc10.50ord"), ApplicationHelper.getInstance().GetSKey("tx1", "vc", "10.50", "ord"))
    }
}
