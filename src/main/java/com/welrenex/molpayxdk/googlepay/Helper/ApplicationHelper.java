/*
 * Builds payment verification strings by joining request fields in a fixed order, hashing them
 * with MD5 and turning the digest into hex text. One shared instance is created on first request.
 */
package com.welrenex.molpayxdk.googlepay.Helper;

/**
 * Application helper class
 */
public class ApplicationHelper {

    /**
     * Shared instance, created by the first getInstance call and returned on every later call.
     */
    private static ApplicationHelper single_instance = null;

    protected ApplicationHelper() {
    }

    public static ApplicationHelper getInstance() {
        if (single_instance == null) {
            single_instance = new ApplicationHelper();
        }

        return single_instance;
    }

    public String GetVCode(String s_MerchantID, String s_OrderID, String s_VerifyKey, String s_OrderTypeCode, String s_TransactionDetail, boolean b_Include_TransactionDetail) {

        byte[] hashBytes;
        // The flag adds the transaction detail at the end of the input. Field order matters, since
        // any change alters the hash.
        if (b_Include_TransactionDetail) {
            hashBytes = AlgorithmHelper.md5(s_MerchantID + s_OrderID + s_VerifyKey + s_OrderTypeCode + s_TransactionDetail);
        } else {
            hashBytes = AlgorithmHelper.md5(s_MerchantID + s_OrderID + s_VerifyKey + s_OrderTypeCode);
        }
        String s_signature_hash = UtilityHelper.ByteArrayToHexString(hashBytes);
        // Formatting with "%s" returns the hex string unchanged.
        return String.format("%s", s_signature_hash);
    }

    public String GetSKey(String transactionID, String vCode, String paidAmount, String orderNum) {
        // Joins the four values with no separator before hashing.
        byte[] skeyAbyte0 = AlgorithmHelper.md5(transactionID + vCode + paidAmount + orderNum);
        String secretKey = UtilityHelper.ByteArrayToHexString(skeyAbyte0);
        return String.format("%s", secretKey);
    }
}
