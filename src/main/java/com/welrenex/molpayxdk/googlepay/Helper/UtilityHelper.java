/*
 * Turns bytes into lowercase hex text, two digits per byte, so a 16-byte digest becomes 32
 * characters.
 */
package com.welrenex.molpayxdk.googlepay.Helper;

/**
 * Conversion helpers used by the application helper.
 */
public class UtilityHelper {

    public static String ByteArrayToHexString(byte[] b_Input) {
        StringBuilder sb = new StringBuilder(b_Input.length * 2);
        for (byte b : b_Input) {
            // Masking with 0xff keeps a negative byte such as -1 as ff.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
