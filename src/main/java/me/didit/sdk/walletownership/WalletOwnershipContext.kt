package me.didit.sdk.walletownership

import com.google.gson.annotations.SerializedName

import me.didit.sdk.models.session.WhiteLabelCustomizationRaw

/** Widget session context. */
data class WalletOwnershipContext(
    @SerializedName("vasp_name") val vaspName: String?,
    @SerializedName("chain") val chain: String,
    @SerializedName("wallet_address") val walletAddress: String,
    @SerializedName("allowed_methods") val allowedMethodsRaw: List<String>? = emptyList(),
    @SerializedName("customization") val customization: WhiteLabelCustomizationRaw?,
    @SerializedName("proofs") val proofs: List<WalletOwnershipProofSummary>? = emptyList(),
    @SerializedName("expires_at") val expiresAt: String?,
    @SerializedName("callback_url") val callbackUrl: String?,
    @SerializedName("completed_at") val completedAt: String?
) {
    /**
     * Decoded [allowed_methods][allowedMethodsRaw], dropping unknown values. Gson leaves a field
     * that the answer omits null, whatever the default says; that reads as no method.
     */
    internal val allowedMethods: List<WalletProofMethod>
        get() = allowedMethodsRaw.orEmpty().mapNotNull { WalletProofMethod.fromRaw(it) }

    /**
     * A null or empty completed_at both count as not completed.
     */
    val isCompleted: Boolean get() = !completedAt.isNullOrEmpty()
}
