/*
 * Holds the Gson-mapped verify result; every field is nullable, so missing JSON keys read as null.
 */
package me.didit.sdk.walletownership

import com.google.gson.annotations.SerializedName

internal data class WalletProofVerifyResponse(
    @SerializedName("status") val status: String?,
    @SerializedName("is_ownership_verified") val isOwnershipVerified: Boolean?,
    @SerializedName("detail") val detail: String?,
)
