/*
 * Gson model of one proof's summary, binding the snake_case JSON keys to these fields.
 */
package me.didit.sdk.walletownership

import com.google.gson.annotations.SerializedName

data class WalletOwnershipProofSummary(
    @SerializedName("proof_id") val proofId: String,
    @SerializedName("method") val method: String,
    @SerializedName("status") val status: String,
)
