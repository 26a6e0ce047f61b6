/*
 * Returns the 16-byte MD5 digest of a string's UTF-8 bytes.
 */
package com.welrenex.molpayxdk.googlepay.Helper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hash algorithms used by the application helper.
 */
public class AlgorithmHelper {

    public static byte[] md5(String s_Input) {
        try {
            return MessageDigest.getInstance("MD5").digest(s_Input.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is reported as an unchecked error
            // rather than declared.
            throw new IllegalStateException(e);
        }
    }
}
