package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName
import java.util.UUID

/**
 * A key person or company of the business as the user confirms it. [localId] identifies the entry
 * on the device only (edits, removals, clones) and is not sent.
 */
data class KybKeyPersonInput(
    @Transient val localId: String = UUID.randomUUID().toString(),
    @SerializedName("entity_type") val entityType: String = "person",
    @SerializedName("full_name") val fullName: String? = null,
    @SerializedName("company_name") val companyName: String? = null,
    @SerializedName("role") val role: String? = null,
    @SerializedName("position") val position: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("nationality") val nationality: String? = null,
    @SerializedName("registration_number") val registrationNumber: String? = null,
    @SerializedName("ownership_percent") val ownershipPercent: Double? = null,
    @SerializedName("skip_verification") val skipVerification: Boolean? = null,
)
