package me.didit.sdk.walletownership

import com.google.gson.annotations.SerializedName

/**
 * Initiate response from the wallet-ownership endpoint. All method-specific
 * fields are nullable.
 */
internal data class WalletProofInitiateResponse(
    @SerializedName("proof_id") val proofId: String,
    @SerializedName("challenge") val challenge: String?,
    @SerializedName("deposit_address") val depositAddress: String?,
    @SerializedName("expected_amount") val expectedAmount: String?,
    @SerializedName("expires_at") val expiresAt: String?,
    @SerializedName("status") val status: String?,
)
